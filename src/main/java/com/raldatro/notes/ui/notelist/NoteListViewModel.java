/*
 * Keeps a LiveData string set to the current time in milliseconds. Each refreshUI call emits a new
 * value so observers redraw, and the constructor emits one right away.
 */
package com.raldatro.notes.ui.notelist;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class NoteListViewModel extends ViewModel {

    private MutableLiveData<String> lastUpdate;

    public NoteListViewModel() {
        lastUpdate = new MutableLiveData<>();
        refreshUI();
    }

    public void refreshUI(){
        this.lastUpdate.setValue(System.currentTimeMillis()+"");
    }

    public LiveData<String> getUI() {
        return lastUpdate;
    }
}
