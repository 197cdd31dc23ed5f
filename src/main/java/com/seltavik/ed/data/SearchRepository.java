package com.seltavik.ed.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seltavik.ed.model.SearchResult;
import com.seltavik.ed.model.SearchTerm;
import com.seltavik.ed.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the content database: the "category" table and one table of terms per category. Table
 * names come from the category table; every value goes in as a parameter.
 */
public class SearchRepository {
    /**
     * Built from DATABASE_SQL in the assets only when this file does not exist yet.
     */
    private static final String DATABASE_NAME = "content.db";
    private static final String DATABASE_SQL = "content.sql";
    // the category that the paged searches, which are given no default category, treat as "every category"
    private static final String ALL_CATEGORIES = "All";
    // the columns of a term row, as toResult reads them (t: the category's table, c: its category row)
    private static final String TERM_COLUMNS = "t.term_id, t.term_name, c.category_name, c.display_name, c.view_type,"
            + " t.is_free, t.term_image";
    /**
     * Cached read-only repository, rebuilt whenever the shared helper is replaced.
     */
    private static SearchRepository instance;
    private static ContentDatabase sharedHelper;

    private final ContentDatabase helper;
    private final SQLiteDatabase database;

    public SearchRepository() {
        this(false);
    }

    public SearchRepository(boolean readOnly) {
        helper = getHelper();
        // Either call runs ContentDatabase.onCreate on first open, reading the whole SQL file on
        // the calling thread.
        database = readOnly ? helper.getReadableDatabase() : helper.getWritableDatabase();
    }

    public static synchronized SearchRepository getInstance() {
        // A new helper means AppUtils holds a new context. The cached repository is replaced so it
        // does not keep the old helper's database.
        if (instance == null || instance.helper != getHelper()) {
            instance = new SearchRepository(true);
        }
        return instance;
    }

    // one open database for the application context given to AppUtils.initContext
    private static synchronized ContentDatabase getHelper() {
        // Compared by identity. initContext stores the application context, so repeated calls keep
        // the same helper.
        if (sharedHelper == null || sharedHelper.context != AppUtils.getContext()) {
            sharedHelper = new ContentDatabase(AppUtils.getContext());
        }
        return sharedHelper;
    }

    public ArrayList<SearchTerm> getAllCategories() {
        ArrayList<SearchTerm> categories = new ArrayList<>();
        // rowid order is the order the SQL file inserted the categories, as long as rows are only
        // inserted.
        try (Cursor cursor = database.rawQuery("SELECT category_name, display_name FROM category ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                categories.add(new SearchTerm(cursor.getString(0), cursor.getString(1)));
            }
        }
        return categories;
    }

    public ArrayList<String> getSubCategories(String categoryName) {
        ArrayList<String> subCategories = new ArrayList<>();
        // categoryName is put into the SQL text as a table name, so it must be a category_name
        // read from the category table.
        try (Cursor cursor = database.rawQuery("SELECT DISTINCT sub_category FROM " + categoryName
                + " ORDER BY sub_category", null)) {
            while (cursor.moveToNext()) {
                subCategories.add(cursor.getString(0));
            }
        }
        return subCategories;
    }

    /**
     * Terms of every category in allTerms when selectedCategory is the default one, else of the
     * category whose display name equals selectedCategory ignoring case. Without suggestionMode a
     * name must start with the query, with it the name only has to contain it. A sub-category, when
     * given, keeps only its terms. Ordered by name.
     */
    public ArrayList<SearchResult> searchByCategory(String query, String selectedCategory, String defaultCategory,
                                                    boolean suggestionMode, ArrayList<SearchTerm> allTerms,
                                                    String subCategory) {
        // A limit of -1 means no limit in SQLite, so every match is returned.
        return search(query, selectedCategory, defaultCategory, subCategory, suggestionMode, allTerms, -1, 0);
    }

    public ArrayList<SearchResult> searchWithLimit(String query, String selectedCategory, boolean suggestionMode,
                                                   ArrayList<SearchTerm> allTerms, int limit) {
        return search(query, selectedCategory, ALL_CATEGORIES, null, suggestionMode, allTerms, limit, 0);
    }

    public ArrayList<SearchResult> searchWithOffset(String query, String selectedCategory, boolean suggestionMode,
                                                    ArrayList<SearchTerm> allTerms, int limit, int offset) {
        return search(query, selectedCategory, ALL_CATEGORIES, null, suggestionMode, allTerms, limit, offset);
    }

    private ArrayList<SearchResult> search(String query, String selectedCategory, String defaultCategory,
                                           String subCategory, boolean suggestionMode, ArrayList<SearchTerm> allTerms, int limit, int offset) {
        ArrayList<SearchResult> results = new ArrayList<>();
        // For query "ro" this gives "ro%" (prefix) or "%ro%" (contains). A null query matches
        // every name. "%" and "_" in the query act as wildcards, and SQLite's LIKE ignores ASCII
        // case.
        String pattern = (suggestionMode ? "%" : "") + (query == null ? "" : query) + "%";
        StringBuilder sql = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        for (SearchTerm term : allTerms) {
            // selectedCategory must not be null. The default category selects every category.
            if (selectedCategory.equals(defaultCategory) || selectedCategory.equalsIgnoreCase(term.getDisplayName())) {
                // One SELECT per category, joined by UNION ALL. Each SELECT binds its own category
                // name to pick its row of the category table.
                sql.append(sql.length() == 0 ? "" : " UNION ALL ")
                        .append("SELECT ").append(TERM_COLUMNS).append(" FROM ").append(term.getCategoryName())
                        .append(" t, category c WHERE c.category_name = ? AND t.term_name LIKE ?")
                        .append(subCategory == null ? "" : " AND t.sub_category = ?");
                // Arguments follow the order of the "?" marks: category name, pattern, optional
                // sub-category, with LIMIT and OFFSET last.
                args.add(term.getCategoryName());
                args.add(pattern);
                if (subCategory != null) {
                    args.add(subCategory);
                }
            }
        }
        if (sql.length() == 0) {
            // No category matched, so no query is run.
            return results;
        }
        // Column 2 is term_name, so the whole union is sorted by name. With limit 20 and offset 40
        // this returns rows 41 to 60.
        sql.append(" ORDER BY 2 LIMIT ? OFFSET ?");
        // Bound as text, since rawQuery binds strings only. SQLite converts these to integers.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        try (Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                results.add(toResult(cursor));
            }
        }
        return results;
    }

    /**
     * One random term of the given category (any category for null), with its name as title and
     * its description as message; null when there is none.
     */
    public SearchResult getWordOfTheDay(Context context, String category) {
        // A null category picks any category at random.
        String categorySql = "SELECT category_name FROM category"
                + (category == null ? "" : " WHERE category_name = ?") + " ORDER BY RANDOM() LIMIT 1";
        String table;
        try (Cursor cursor = database.rawQuery(categorySql, category == null ? null : new String[]{category})) {
            // Returns null when there are no categories or no category of that name.
            if (!cursor.moveToFirst()) {
                return null;
            }
            table = cursor.getString(0);
        }
        // The table name is the category_name just read from the category table.
        try (Cursor cursor = database.rawQuery("SELECT " + TERM_COLUMNS + ", t.description FROM " + table + " t, category c"
                + " WHERE c.category_name = ? ORDER BY RANDOM() LIMIT 1", new String[]{table})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            SearchResult result = toResult(cursor);
            // Column 1 is term_name. Column 7 is description, appended after TERM_COLUMNS' columns
            // 0 to 6.
            result.setTitle(cursor.getString(1));
            result.setMessage(cursor.getString(7));
            return result;
        }
    }

    private static SearchResult toResult(Cursor cursor) {
        // Indices follow TERM_COLUMNS. is_free counts as free only when it equals 1.
        return new SearchResult(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getInt(5) == 1, cursor.getString(6));
    }

    /**
     * Creates the content database from the SQL file in the assets the first time it is opened.
     */
    private static class ContentDatabase extends SQLiteOpenHelper {
        private final Context context;

        ContentDatabase(Context context) {
            // Version 1. onCreate runs only when no database file exists yet.
            super(context, DATABASE_NAME, null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try (InputStream in = context.getAssets().open(DATABASE_SQL)) {
                // Whole-line "--" comments are removed before splitting, so a ";" inside such a
                // comment does not cut a statement. A ";" inside a string literal still would.
                String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
                // execSQL runs one statement per call, so the file is split on ";". Blank pieces
                // are skipped.
                for (String statement : sql.split(";")) {
                    if (!statement.trim().isEmpty()) {
                        db.execSQL(statement);
                    }
                }
            } catch (IOException e) {
                // Thrown out of the getReadableDatabase or getWritableDatabase call that started
                // the creation.
                throw new IllegalStateException("content database could not be created", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
