/*
 * Holds one parsed source or mode reply for the UI. The fields are public and set from outside,
 * and the list starts empty rather than null.
 */
package com.fendatra.smarthub.guide.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed GTSIG/GTMOD reply ("name,state,len,item1,state1,..."): the current source or mode, its
 * state, the item count the box gave and the name/state pairs that followed.
 */
public class ModelEntity {
    private static final String TAG = "ModelEntity";

    public String curName;
    public boolean curState;
    public int len;
    public List<ModelItem> modelItemList = new ArrayList<ModelItem>();

    public void logi() {
        // Logs every field on one line; the list prints through ModelItem.toString as name(1) or
        // name(0).
        Log.i(TAG, "curName=" + curName + " curState=" + curState + " len=" + len + " items=" + modelItemList);
    }
}
