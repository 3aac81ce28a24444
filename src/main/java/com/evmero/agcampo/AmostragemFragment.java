/*
 * Base for the sampling pages in the activity's pager. It holds the arguments bundle set through
 * setMyArguments (replaced when a page is reused) and leaves storeAmostragem to each page.
 */
package com.evmero.agcampo;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.couchbase.lite.Document;

public abstract class AmostragemFragment extends Fragment implements AmostragemFragmentInterface {
    private Bundle myArguments;

    String fase;
    private String mTalhaoId;
    private String mProdutorId;
    private String id_plantio;
    private String id_cultura;
    String cultura_alvo;
    private Document current_plantio;
    private Application mLite;

    public Bundle getMyArguments() {
        return myArguments;
    }

    public void setMyArguments(Bundle myArguments) {
        this.myArguments = myArguments;
    }
}
