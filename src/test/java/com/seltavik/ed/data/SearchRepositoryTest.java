/*
 * Checks SearchRepository directly, without any screen: prefix against contains matching, choosing
 * a category by its display name, paging with a limit and an offset, and picking a word of the day
 * by category. setUp hands AppUtils the application before fetching the repository, and every
 * search is given the full term list from getAllCategories.
 */
package com.seltavik.ed.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltavik.ed.model.SearchResult;
import com.seltavik.ed.model.SearchTerm;
import com.seltavik.ed.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchRepositoryTest {
    private SearchRepository repository;
    private ArrayList<SearchTerm> allTerms;

    @Before
    public void setUp() {
        // Done before getInstance, so the context is in place when the repository is first
        // fetched.
        AppUtils.initContext(RuntimeEnvironment.getApplication());
        repository = SearchRepository.getInstance();
        allTerms = repository.getAllCategories();
    }

    /**
     * Keeps the result order, so the lists compare order as well as content.
     */
    private static List<String> names(List<SearchResult> results) {
        List<String> names = new ArrayList<>();
        for (SearchResult result : results) {
            names.add(result.getTermName());
        }
        return names;
    }

    @Test
    public void namesStartWithTheQueryOrContainItInSuggestionMode() {
        // With suggestion mode off, "ro" must start the name; turning it on also finds Bronze
        // Casters, which contains "ro" inside. A null query returns all 17 terms.
        assertEquals(Arrays.asList("Roast Chestnuts", "Roman Amphitheatre", "Royal Almond Cake", "Royal Gardens Ride",
                "Royal Palace"), names(repository.searchByCategory("ro", "All", "All", false, allTerms, null)));
        assertEquals(Arrays.asList("Bronze Casters", "Roast Chestnuts", "Roman Amphitheatre", "Royal Almond Cake",
                "Royal Gardens Ride", "Royal Palace"), names(repository.searchByCategory("ro", "All", "All", true, allTerms, null)));
        assertEquals(17, repository.searchByCategory(null, "All", "All", false, allTerms, null).size());
    }

    @Test
    public void aCategoryIsChosenByItsDisplayNameIgnoringCase() {
        // The display name "Heritage Routes" selects the heritage_routes table, whose third result
        // is Riverside Walk.
        List<SearchResult> routes = repository.searchByCategory("", "Heritage Routes", "All", false, allTerms, null);
        assertEquals(Arrays.asList("Castle Ride", "Old Town Walk", "Riverside Walk", "Royal Gardens Ride"), names(routes));
        SearchResult walk = routes.get(2);
        assertEquals("heritage_routes", walk.getTableName());
        assertEquals("heritage routes", walk.getCategoryName());
        assertEquals("route_view", walk.getViewType());
        // Riverside Walk is term 2, not free, and its image name is used by the route screen (see
        // SearchScreenTest).
        assertEquals(2, walk.getTermId());
        assertEquals(false, walk.isFree());
        assertEquals("riverside_walk.png", walk.getTermImage());
        assertEquals(Arrays.asList("Cycling", "Walking"), repository.getSubCategories("heritage_routes"));
        // For each term, formatName changes only the case of the display name, e.g. "heritage
        // routes" becomes "Heritage Routes".
        for (SearchTerm term : allTerms) {
            assertTrue(AppUtils.formatName(term.getDisplayName()).equalsIgnoreCase(term.getDisplayName()));
        }
        assertEquals("Heritage Routes", AppUtils.formatName("heritage routes"));
    }

    @Test
    public void limitAndOffsetPageThroughEveryCategory() {
        // The limit 2 returns the first two names of the "All" list; the offset call skips those
        // two and returns the next two.
        assertEquals(Arrays.asList("Bronze Casters", "Castle Ride"),
                names(repository.searchWithLimit("", "All", false, allTerms, 2)));
        assertEquals(Arrays.asList("Fresco Masters", "Honey Biscuits"),
                names(repository.searchWithOffset("", "All", false, allTerms, 2, 2)));
        assertEquals(Arrays.asList("Marble Carvers", "Maritime Museum"),
                names(repository.searchWithOffset("ma", "All", true, allTerms, 2, 1)));
    }

    @Test
    public void wordOfTheDayIsATermOfTheAskedCategory() {
        // A word picked from places keeps its table, uses the map view, has its name as title and
        // a non-empty message; an unknown category gives null.
        SearchResult word = repository.getWordOfTheDay(RuntimeEnvironment.getApplication(), "places");
        assertEquals("places", word.getTableName());
        assertEquals("map_view", word.getDetailViewType());
        assertEquals(word.getTermName(), word.getTitle());
        assertTrue(word.getMessage().length() > 0);
        assertEquals(null, repository.getWordOfTheDay(RuntimeEnvironment.getApplication(), "unknown"));
    }
}
