// Stand-in for the AppUpdate library (com.azhon.appupdate.listener.OnButtonClickListener), which no registry
// serves: told which button of the update dialog was tapped.
package com.azhon.appupdate.listener;

public interface OnButtonClickListener {
    int UPDATE = 0;
    int CANCEL = 1;

    void onButtonClick(int id);
}
