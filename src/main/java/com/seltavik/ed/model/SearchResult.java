package com.seltavik.ed.model;

/**
 * One row of the search list, or the word of the day. Header and "no data" rows carry only a
 * term name.
 */
public class SearchResult {
    private int termId;
    private String termName;
    /**
     * Holds the category_name, which is also the table the term comes from. toResult passes it in
     * this place.
     */
    private String tableName;
    /**
     * The category's display name as toResult passes it. It is null for header and "no data" rows,
     * which hides it in the list.
     */
    private String categoryName;
    private String viewType;
    private boolean free;
    private String termImage;
    private boolean placeholder;
    /**
     * title and message are set only for the word of the day.
     */
    private String title;
    private String message;

    /**
     * Leaves every field at its default. Header and "no data" rows then set only a term name.
     */
    public SearchResult() {
    }

    public SearchResult(int termId, String termName, String tableName, String categoryName, String viewType,
                        boolean free, String termImage) {
        this.termId = termId;
        this.termName = termName;
        this.tableName = tableName;
        this.categoryName = categoryName;
        this.viewType = viewType;
        this.free = free;
        this.termImage = termImage;
    }

    public int getTermId() {
        return termId;
    }

    public String getTermName() {
        return termName;
    }

    public void setTermName(String termName) {
        this.termName = termName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getViewType() {
        return viewType;
    }

    // the word of the day names the view type of its detail screen
    public String getDetailViewType() {
        return viewType;
    }

    public boolean isFree() {
        return free;
    }

    public String getTermImage() {
        return termImage;
    }

    // the word of the day names the term image as its image
    public String getImageName() {
        return termImage;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
