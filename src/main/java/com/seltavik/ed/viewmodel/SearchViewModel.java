package com.seltavik.ed.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.seltavik.ed.data.SearchRepository;
import com.seltavik.ed.model.SearchTerm;

import java.util.List;

public class SearchViewModel extends ViewModel {

    /**
     * Loads every category off the main thread; the returned LiveData receives them. The search
     * screen passes no filter.
     */
    public LiveData<List<SearchTerm>> getCategories(String filter) {
        // A new LiveData per call, so each call starts its own load. Observers of an earlier one
        // get nothing new.
        final MutableLiveData<List<SearchTerm>> categories = new MutableLiveData<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // postValue, not setValue, because this runs off the main thread.
                categories.postValue(new SearchRepository(true).getAllCategories());
            }
        }).start();
        return categories;
    }
}
