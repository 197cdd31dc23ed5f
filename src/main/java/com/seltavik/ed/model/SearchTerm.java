package com.seltavik.ed.model;

/**
 * A content category: its terms are stored in the table named by categoryName.
 */
public class SearchTerm {
    /**
     * Also the category_name value in the category table.
     */
    private String categoryName;
    /**
     * The name shown to users. searchByCategory matches it against the selected category, ignoring
     * case.
     */
    private String displayName;

    public SearchTerm(String categoryName, String displayName) {
        this.categoryName = categoryName;
        this.displayName = displayName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
