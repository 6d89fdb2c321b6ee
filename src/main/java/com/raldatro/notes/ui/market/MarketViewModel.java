/*
 * Holds one LiveData whose value is the current time as a string. MarketFragment calls refreshUI
 * after changing preferences so its observer redraws; the constructor emits once so the first
 * observer fires at once.
 */
package com.raldatro.notes.ui.market;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.json.JSONException;

public class MarketViewModel extends ViewModel {

    private MutableLiveData<String> lastUpdate;

    public MarketViewModel() throws JSONException {
        lastUpdate = new MutableLiveData<>();
        refreshUI();
    }

    public void refreshUI(){
        // setValue notifies observers even when two calls give the same millisecond string, and it
        // must run on the main thread.
        this.lastUpdate.setValue(System.currentTimeMillis()+"");
    }

    public LiveData<String> getUI() {
        return lastUpdate;
    }
}
