/*
 * Runs a search screen where the user types a query and can narrow it by category and subcategory.
 * Each change cancels both async tasks and, 100 ms later, starts a new SuggestionSearchTask, which
 * reads the shared query and selection fields. That task fills searchResults from SearchRepository
 * and rebuilds the RecyclerView adapter. When the primary search returns 15 rows or fewer, it
 * appends a titled block of suggestions. In map-only mode, an empty query can chain one
 * PagedSearchTask that appends a further page. Tapping a row blinks it, then opens a detail screen
 * chosen by view type and premium flags, or the premium screen.
 */
package com.seltavik.ed.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavik.ed.adapter.ClickListeners;
import com.seltavik.ed.adapter.SearchResultAdapter;
import com.seltavik.ed.artandhistorical.R;
import com.seltavik.ed.config.AppConfig;
import com.seltavik.ed.utils.AppUtils;
import com.seltavik.ed.data.SearchRepository;
import com.seltavik.ed.databinding.GlobalSearchNewBinding;
import com.seltavik.ed.model.SearchResult;
import com.seltavik.ed.model.SearchTerm;
import com.seltavik.ed.viewmodel.SearchViewModel;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchNew extends BaseActivity {
    /**
     * Spinner labels. initSearchState adds "All" at index 0 before any terms arrive, so a spinner
     * position indexes straight into this list.
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    private String selectedCategory;
    private String selectedSubCategory;
    private String defaultCategory;
    private GlobalSearchNewBinding binding;
    /**
     * AsyncTask instances can execute only once, so every new search builds a fresh task.
     * initFields creates these first instances so that the early cancel calls have a target.
     */
    private SuggestionSearchTask searchTask;
    private PagedSearchTask pagedSearchTask;
    private String query;
    /**
     * Written on the background thread in SuggestionSearchTask.doInBackground and read by the
     * adapter and the click handler on the UI thread. PagedSearchTask appends to it.
     */
    private ArrayList<SearchResult> searchResults;
    private ArrayList<SearchResult> pagedResults;
    private Bundle extras;
    private SharedPreferences preferences;
    /**
     * Row limit passed to searchWithLimit and searchWithOffset, and also the step by which offset
     * advances after each paged fetch.
     */
    private int pageSize = 5000;
    /**
     * Page start for PagedSearchTask. SuggestionSearchTask.onPreExecute resets it to 0, and
     * PagedSearchTask adds pageSize to it after each fetch.
     */
    private int offset = 0;
    private RecyclerView.Adapter resultAdapter;
    /**
     * Set when a result is being opened, so a second tap before the screen changes does nothing.
     * onResume and category selection clear it.
     */
    private boolean clickInProgress = false;
    /**
     * Count of real category terms added by onTermsLoaded, excluding "All". The category row is
     * shown only when this exceeds 1.
     */
    private int itemCount = 0;
    private SearchViewModel viewModel;
    /**
     * False until the category spinner's first onItemSelected callback. That first callback comes
     * from installing an adapter, not from the user, so it starts no search.
     */
    private boolean spinnerInitialized;
    private LiveData<List<SearchTerm>> termsLiveData;
    private Observer<List<SearchTerm>> termsObserver;

    private void setupListeners() {
        setupNavigation();
        setupCategorySpinner();
        setupSearchView();
    }

    private void bindLayout() {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_global_search_new);
        setToolbar(true, binding.toolbar);
    }

    /**
     * Appends a formatted display name for every term currently held by termsLiveData, reading the
     * LiveData value rather than the terms argument. It then refreshes the spinner after each one.
     * Example: three terms give categoryNames "All" plus three names and itemCount 3, and the
     * spinner becomes visible from the second term on. A null emission is ignored.
     */
    private void onTermsLoaded(List<SearchTerm> terms) {
        if (terms == null) return;
        for (int i = 0; i < termsLiveData.getValue().size(); i++) {
            categoryNames.add(AppUtils.formatName(termsLiveData.getValue().get(i).getDisplayName()));
            itemCount++;
            updateSpinnerVisibility();
        }
    }

    /**
     * Looks up subcategory names for a category's internal name, fills the subcategory spinner,
     * then attaches its selection listener. The spinner's initial selection reaches that listener,
     * which starts a search filtered by the first subcategory.
     */
    private void showSubCategories(String categoryName) {
        SearchRepository repository = new SearchRepository();
        ArrayList<String> subCategories = repository.getSubCategories(categoryName);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, subCategories);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.subCategorySpinner.setAdapter(adapter);
        setupSubCategorySpinner();
    }

    /**
     * Chooses the target screen for a tapped row from results and position. Every launch waits for
     * the blink animation on the tapped view to end. Rows that fail their premium check set
     * openPremium, which is handled at the end. The extras Bundle is a field reused across taps,
     * so keys written by an earlier tap stay in it for later intents.
     */
    private void openItem(ArrayList<SearchResult> results, int position, View v) {
        binding.searchView.clearFocus();
        boolean openPremium = false;
        // Map-only mode ignores view type: every row goes to the map detail screen when the user
        // holds the all-content premium flag or the row is free.
        if (AppConfig.mapOnly) {
            if (preferences.getBoolean("is_premium_all", false)
                    || results.get(position).isFree()) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Intent intent = new Intent(GlobalSearchNew.this, MapViewDetailActivityNew.class);
                        extras.putInt("term_id", results.get(position).getTermId());
                        extras.putString("term_name", results.get(position).getTermName());
                        extras.putString("table_name", results.get(position).getTableName());
                        extras.putString("catName", results.get(position).getCategoryName());
                        extras.putString("selected_subcat", results.get(position).getCategoryName());
                        extras.putBoolean("intent_from_search", true);
                        intent.putExtras(extras);
                        GlobalSearchNew.this.startActivity(intent);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                v.startAnimation(animation);
            } else openPremium = true;
        } else {
            // View types are matched ignoring case. A row whose type matches none of the four
            // branches opens nothing.
            if ("map_view".equalsIgnoreCase(results.get(position).getViewType())) {
                if (preferences.getBoolean("is_premium_all", false)
                        || preferences.getBoolean("is_premium_place", false)
                        || results.get(position).isFree()
                ) {
                    // Access rule for map rows: the all-content flag, the place flag, or a free
                    // row.
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Intent intent = new Intent(GlobalSearchNew.this, MapViewDetailActivityNew.class);
                            extras.putInt("term_id", results.get(position).getTermId());
                            extras.putString("term_name", results.get(position).getTermName());
                            extras.putString("table_name", results.get(position).getTableName());
                            extras.putString("catName", results.get(position).getCategoryName());
                            extras.putString("selected_subcat", results.get(position).getCategoryName());
                            extras.putBoolean("intent_from_search", true);
                            intent.putExtras(extras);
                            GlobalSearchNew.this.startActivity(intent);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    v.startAnimation(animation);
                } else openPremium = true;
            } else if ("list_view".equalsIgnoreCase(results.get(position).getViewType())) {
                // List rows have no premium check and always open.
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Intent intent = new Intent(GlobalSearchNew.this, ListViewDetailActivity.class);
                        extras.putInt("term_id", results.get(position).getTermId());
                        extras.putString("term_name", results.get(position).getTermName());
                        extras.putString("table_name", results.get(position).getTableName());
                        extras.putString("catName", results.get(position).getCategoryName());
                        extras.putString("selected_subcat", results.get(position).getCategoryName());
                        intent.putExtras(extras);
                        GlobalSearchNew.this.startActivity(intent);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                v.startAnimation(animation);
            } else if ("food_view".equalsIgnoreCase(results.get(position).getViewType())) {

                // Access rule for food rows: the all-content flag, the recipe flag, or a free row.
                if (preferences.getBoolean("is_premium_all", false)
                        || preferences.getBoolean("is_premium_recipe", false)
                        || results.get(position).isFree()) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Intent intent = new Intent(GlobalSearchNew.this, RecipeDetailViewActivity.class);
                            extras.putInt("term_id", results.get(position).getTermId());
                            extras.putString("term_name", results.get(position).getTermName());
                            extras.putString("table_name", results.get(position).getTableName());
                            extras.putString("catName", results.get(position).getCategoryName());
                            extras.putString("selected_subcat", results.get(position).getCategoryName());
                            intent.putExtras(extras);
                            GlobalSearchNew.this.startActivity(intent);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    v.startAnimation(animation);
                } else openPremium = true;
            } else if ("route_view".equalsIgnoreCase(results.get(position).getViewType())) {
                // Route access is decided by AppUtils.isAccessAllowed. When it refuses,
                // openPremium stays false, so this method itself starts no screen.
                if (AppUtils.isAccessAllowed(this, true, null)) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Intent intent = new Intent(GlobalSearchNew.this, RouteDetailViewActivity.class);
                            extras.putInt("term_id", results.get(position).getTermId());
                            extras.putString("term_name", results.get(position).getTermName());
                            extras.putString("table_name", results.get(position).getTableName());
                            extras.putString("catName", results.get(position).getCategoryName());
                            // Route rows are the only ones that also pass the term image.
                            extras.putString("term_image", results.get(position).getTermImage());
                            extras.putString("selected_subcat", results.get(position).getCategoryName());
                            intent.putExtras(extras);
                            GlobalSearchNew.this.startActivity(intent);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    v.startAnimation(animation);
                }
            }
        }
        // Shared fallback for the map, mapOnly and food branches when access is refused: blink,
        // then open PremiumActivity without extras.
        if (openPremium) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Intent intent = new Intent(GlobalSearchNew.this, PremiumActivity.class);
                    GlobalSearchNew.this.startActivity(intent);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            v.startAnimation(animation);
        }
    }

    /**
     * Needs binding and viewModel in place, so onCreate calls it after bindLayout and
     * initViewModel. It sets the initial UI state and starts observing categories. It then runs
     * the first search with query still null and category "All".
     */
    private void initSearchState() {
        setToolbarTitle("Search");
        initBaseViews();
        binding.searchView.setIconified(false);
        binding.searchView.clearFocus();
        binding.searchView.setQueryHint("Search");
        binding.subCategoryLayout.setVisibility(View.INVISIBLE);
        binding.progressBar.setVisibility(View.GONE);
        binding.emptyView.setVisibility(View.GONE);
        // Passed as the default category to searchByCategory on every non-map search.
        defaultCategory = "All";
        termsLiveData = viewModel.getCategories(null);
        // Added before observing, so "All" always sits at position 0 ahead of the loaded terms.
        categoryNames.add("All");
        termsObserver = this::onTermsLoaded;
        // getCategories may return null. In that case no terms are ever added and the category row
        // stays hidden.
        if (termsLiveData != null) {
            termsLiveData.observe(this, termsObserver);
        }
        // Must be false before the spinner receives an adapter, so the selection callback that
        // follows is skipped.
        spinnerInitialized = false;
        selectedCategory = defaultCategory;
        // Any exception from cancelling is only printed, so the search below is still scheduled.
        try {
            searchTask.cancel(true);
            pagedSearchTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A Handler created without a Looper binds to this (main) thread's looper, so the task is
        // started on the UI thread after 100 ms, as AsyncTask.execute requires.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                searchTask = new SuggestionSearchTask();
                searchTask.execute();
            }
        }, 100);
    }

    private void initFields() {
        // Marks this screen as neither launch nor home for BaseActivity.
        isLaunchScreen = isHomeScreen = false;
        extras = new Bundle();
        // Premium flags read in openItem come from this preferences file.
        preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        searchTask = new SuggestionSearchTask();
        pagedSearchTask = new PagedSearchTask();
    }

    /**
     * Starts a PagedSearchTask only when the query is empty, offset is 0 and the app is in
     * map-only mode. Trace: an empty-query search ends with offset 0, so this starts a page. That
     * page leaves offset at 5000, so the next call here starts nothing.
     */
    private void loadNextPage() {
        // Logs the query length, or 0 when the query is null.
        System.out.println("Search LoadDataAsync : Search : " + (query == null ? 0 : query.length()));
        if ((query == null || query.equalsIgnoreCase("")) && offset == 0) {
            if (AppConfig.mapOnly) {
                pagedSearchTask = new PagedSearchTask();
                pagedSearchTask.execute();
            } else if (offset != 0 && searchResults.size() >= offset - 1000 && AppConfig.mapOnly)
                new PagedSearchTask().execute();
        }
    }

    /**
     * Each text change stores the query and reschedules a full search after cancelling the running
     * tasks. Submit only stores the text, since the change handler has already searched. Both
     * handlers return false, leaving SearchView's default handling in place.
     */
    private void setupSearchView() {
        binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                query = s;
                // Keeps the search field expanded while typing.
                binding.searchView.setIconified(false);
                try {
                    searchTask.cancel(true);
                    pagedSearchTask.cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        searchTask = new SuggestionSearchTask();
                        searchTask.execute();
                    }
                }, 100);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                query = s;
                binding.searchView.setQuery(query, false);
                return false;
            }
        });
    }

    /**
     * Rebuilds the category adapter from the whole categoryNames list. Example: itemCount 1 keeps
     * the row hidden, leaving only "All"; itemCount 2 shows "All" plus two names.
     */
    private void updateSpinnerVisibility() {
        if (itemCount > 1) {
            binding.categoryLayout.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categoryNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            binding.categorySpinner.setAdapter(adapter);
        } else {
            binding.categoryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * On the first callback only the selection and flag are recorded. After that, map-only mode
     * reruns the search for the new category and hides the subcategory row. Otherwise "All" clears
     * the subcategory and reruns the search, while any other category shows its subcategories,
     * whose spinner then drives the search.
     */
    private void setupCategorySpinner() {
        binding.categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new category selection also releases a stuck click guard.
                clickInProgress = false;
                selectedCategory = categoryNames.get(position);
                if (AppConfig.mapOnly) {
                    if (spinnerInitialized) {
                        try {
                            searchTask.cancel(true);
                            pagedSearchTask.cancel(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                searchTask = new SuggestionSearchTask();
                                searchTask.execute();
                                binding.subCategoryLayout.setVisibility(View.INVISIBLE);
                            }
                        }, 100);
                    }
                } else {
                    if (spinnerInitialized) {
                        if (!selectedCategory.equalsIgnoreCase("All")) {
                            binding.subCategoryLayout.setVisibility(View.VISIBLE);
                            String categoryName = "";
                            // categoryNames holds names passed through AppUtils.formatName, but
                            // the match here is against the raw display names, ignoring case. If
                            // nothing matches, categoryName stays "" and is passed on as is.
                            for (int i = 0; i < termsLiveData.getValue().size(); i++) {
                                if (selectedCategory.equalsIgnoreCase(termsLiveData.getValue().get(i).getDisplayName())) {
                                    categoryName = termsLiveData.getValue().get(i).getCategoryName();
                                    break;
                                }
                            }
                            showSubCategories(categoryName);
                        } else {
                            // Clearing the subcategory makes searchByCategory search across the
                            // whole default category again.
                            selectedSubCategory = null;
                            try {
                                searchTask.cancel(true);
                                pagedSearchTask.cancel(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    searchTask = new SuggestionSearchTask();
                                    searchTask.execute();
                                    binding.subCategoryLayout.setVisibility(View.INVISIBLE);
                                }
                            }, 100);
                        }
                    }
                }
                // Set after the branches, so the callback fired by the first adapter install runs
                // no search.
                spinnerInitialized = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Each subcategory choice is stored for searchByCategory and triggers a fresh search after the
     * usual cancel-and-delay sequence.
     */
    private void setupSubCategorySpinner() {
        binding.subCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedSubCategory = (String) parent.getItemAtPosition(position);
                try {
                    searchTask.cancel(true);
                    pagedSearchTask.cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        searchTask = new SuggestionSearchTask();
                        searchTask.execute();
                    }
                }, 100);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupNavigation() {
        binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // With an empty query the toolbar arrow leaves the screen. Otherwise it first
                // clears the query and reruns the search.
                if ((query == null || query.equalsIgnoreCase(""))) {
                    onBackPressed();
                } else {
                    binding.searchView.setQuery("", false);
                    binding.searchView.setIconified(false);
                    binding.searchView.clearFocus();
                    try {
                        searchTask.cancel(true);
                        pagedSearchTask.cancel(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            searchTask = new SuggestionSearchTask();
                            searchTask.execute();
                        }
                    }, 100);
                }
            }
        });
    }

    private void initViewModel() {
        // Scoped to this activity, so the same SearchViewModel survives configuration changes.
        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);
    }

    @Override
    public void onBackPressed() {
        // A non-empty query makes Back clear the search and rerun it instead of leaving.
        if (query != null && !query.equalsIgnoreCase("")) {
            query = "";
            binding.searchView.setQuery(query, false);
            binding.searchView.setIconified(false);
            binding.searchView.clearFocus();
            try {
                searchTask.cancel(true);
                pagedSearchTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }


            new Handler().postDelayed(new Runnable() {
                public void run() {
                    searchTask = new SuggestionSearchTask();
                    searchTask.execute();
                }
            }, 100);
        } else {
            // Leaving the screen: the parent handles Back, then any running tasks are cancelled.
            super.onBackPressed();
            try {
                searchTask.cancel(true);
                pagedSearchTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            offset = offset + pageSize;

        }
    }

    /**
     * Order matters: fields (tasks, extras, prefs) first, then the layout binding, then the view
     * model. These must exist before initSearchState touches them, and listeners are attached
     * last.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        initFields();
        bindLayout();
        initViewModel();
        initSearchState();
        setupListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("Double Click : Global Search : onResume");
        // Returning from a detail or premium screen re-enables row taps.
        clickInProgress = false;
    }

    /**
     * Main search for the current query, category and subcategory, with suggestions appended when
     * results are few. The spinner is disabled while it runs.
     */
    private class SuggestionSearchTask extends AsyncTask<Void, Void, Void> {
        boolean suggestionMode = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            binding.categorySpinner.setEnabled(false);
            // Resetting offset lets loadNextPage start paging again after this search.
            offset = 0;
            binding.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Map-only mode searches with a row limit of pageSize. Otherwise it searches by
            // category and subcategory with suggestion mode off.
            SearchRepository repository = new SearchRepository(true);
            ArrayList<SearchTerm> allTerms = repository.getAllCategories();
            searchResults = (AppConfig.mapOnly ? SearchRepository.getInstance().searchWithLimit(query,
                    selectedCategory, suggestionMode, allTerms, pageSize) : SearchRepository.getInstance()
                    .searchByCategory(query, selectedCategory, defaultCategory, false, allTerms, selectedSubCategory));
            System.out.println("Search LoadDataAsync : entity search list size : " + searchResults.size());
            System.out.println("Search LoadDataAsync : entity search list size Offset : " + offset);
            // Small result sets, 15 rows or fewer, trigger a second query in suggestion mode. The
            // suggestions it returns are appended after a header row.
            if (searchResults.size() <= 15) {
                suggestionMode = true;
                ArrayList<SearchResult> suggestionList = (AppConfig.mapOnly ? SearchRepository.getInstance().searchWithLimit(query, selectedCategory,
                        suggestionMode, allTerms, pageSize) : SearchRepository.getInstance().searchByCategory(query, selectedCategory, defaultCategory,
                        suggestionMode, allTerms, selectedSubCategory));
                SearchResult header = new SearchResult();
                header.setTermName(getString(R.string.suggestionString));
                for (int i = 0; i < searchResults.size(); i++) {
                    // Drops suggestions whose term name equals any primary result, so no row
                    // appears twice.
                    for (int j = 0; j < suggestionList.size(); j++) {
                        if (suggestionList.get(j).getTermName().equals(searchResults.get(i).getTermName())) {
                            // Decrementing j makes the loop re-check the element that shifted into
                            // slot j after the removal.
                            suggestionList.remove(j--);
                        }
                    }
                }
                // Net effect of these steps: the header is appended whenever suggestions remain.
                // When none remain, it is removed. If there are no primary results either, it is
                // re-added as a single no-data placeholder. Example: 3 results and 10 suggestions,
                // 2 of them duplicates, give 3 + header + 8 = 12 rows. Zero and zero give one
                // placeholder row.
                if (suggestionList != null || suggestionList.size() != 0)
                    searchResults.add(header);
                if (suggestionList == null || suggestionList.size() == 0) {
                    searchResults.remove(header);
                    if (searchResults == null || searchResults.size() == 0) {
                        header.setTermName(getString(R.string.no_data_found));
                        header.setPlaceholder(true);
                        searchResults.add(header);
                    }
                }
                searchResults.addAll(suggestionList);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            binding.progressBar.setVisibility(View.GONE);
            // A new adapter is built on every search, and the fast scroller is wired to the same
            // results list.
            if (searchResults != null || searchResults.size() > 0) {
                System.out.println("Search LoadDataAsync : size : " + searchResults.size());
                binding.emptyView.setVisibility(View.GONE);
                binding.recyclerView.setVisibility(View.VISIBLE);
                // Row taps are routed through openResult, which filters out header rows before
                // calling openItem.
                ClickListeners.OnItemClickListener onItemClickListener = (view, position) -> openResult(view, position);

                binding.recyclerView.setHasFixedSize(true);
                binding.recyclerView.setVisibility(View.VISIBLE);
                resultAdapter = new SearchResultAdapter(GlobalSearchNew.this, searchResults,
                        onItemClickListener);
                binding.fastScroller.setupWith(binding.recyclerView, searchResults);
                binding.recyclerView.setLayoutManager(new LinearLayoutManager(GlobalSearchNew.this));
                binding.recyclerView.setAdapter(resultAdapter);

                // In map-only mode, an empty query continues with a paged fetch once the first
                // results are shown.
                if (pageSize != 0 && AppConfig.mapOnly) {
                    loadNextPage();
                }

            }
            // Re-enabled whatever the outcome, so the category can be changed again.
            binding.categorySpinner.setEnabled(true);
        }

        /**
         * Header rows are recognised only by their term name matching the suggestion title or
         * no-data strings. A tap while a click is already in progress clears the guard instead of
         * opening, so the following tap goes through. A position that no longer exists in the list
         * is logged and also clears the guard.
         */
        private void openResult(View v, int position) {
            try {
                // header rows (suggestion title, no data message) are not clickable
                if (!clickInProgress
                        && !getString(R.string.suggestionString).equals(searchResults.get(position).getTermName())
                        && !getString(R.string.no_data_found).equals(searchResults.get(position).getTermName())) {
                    clickInProgress = true;
                    openItem(searchResults, position, v);
                } else {
                    clickInProgress = false;
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                clickInProgress = false;
            }
        }
    }

    /**
     * Fetches the page of rows that starts at offset and appends it to searchResults, but only
     * while the query is empty. It then asks loadNextPage whether to continue.
     */
    private class PagedSearchTask extends AsyncTask<Void, Void, Void> {
        boolean suggestionMode = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            binding.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            SearchRepository repository = new SearchRepository(true);
            ArrayList<SearchTerm> allTerms = repository.getAllCategories();
            // suggestionMode is always false here, so pages come from the primary search only.
            pagedResults = SearchRepository.getInstance().searchWithOffset(query,
                    selectedCategory, suggestionMode, allTerms, pageSize, offset);

            // Duplicates against the current list are removed only while offset is at most 2000.
            // With pageSize 5000, that covers only the first page fetched at offset 0.
            if (offset <= 2000) {
                for (int i = 0; i < searchResults.size(); i++) {
                    for (int j = 0; j < pagedResults.size(); j++) {
                        if (pagedResults.get(j).getTermName().equals(searchResults.get(i).getTermName())) {
                            pagedResults.remove(j--);
                        }
                    }
                }

            }

            // Advanced on the background thread before onPostExecute, which stops loadNextPage
            // from starting another page.
            offset = offset + pageSize;

            System.out.println("Search LoadDataAsync : entity search list size : " + pagedResults.size());
            System.out.println("Search LoadDataAsync : entity search list size Offset : " + offset);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            binding.progressBar.setVisibility(View.GONE);
            if (pagedResults != null || pagedResults.size() > 0) {

                // The page is discarded if the user has typed a query while it was loading, since
                // it belongs to the empty-query list.
                if (!(query == null || query.equalsIgnoreCase(""))) {
                } else {
                    searchResults.addAll(pagedResults);
                    // Redraws the list after the append without rebuilding the adapter.
                    resultAdapter.notifyDataSetChanged();
                    System.out.println("Search LoadDataAsync : size : " + searchResults.size());
                }
            }
            // Called whether or not rows were appended. With offset now nonzero, it starts no
            // further page.
            loadNextPage();

        }
    }
}
