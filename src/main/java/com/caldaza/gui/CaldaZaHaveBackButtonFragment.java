/*
 * The same dialog as CaldaZaSocialDialogFragment but with the back button shown; the parent's
 * onClick does the going back.
 */
package com.caldaza.gui;

import com.caldaza.js.JsHandler;
import com.caldaza.model.MUrl;

/**
 * The page dialog with a back button as well: back goes back in the page's history, else closes.
 */
public class CaldaZaHaveBackButtonFragment extends CaldaZaSocialDialogFragment {

    public CaldaZaHaveBackButtonFragment() {
    }

    /**
     * The URL goes into the arguments through the parent constructor.
     */
    public CaldaZaHaveBackButtonFragment(MUrl url) {
        super(url);
    }

    @Override
    JsHandler newJsHandler() {
        return new JsHandler(getActivity(), this);
    }

    @Override
    boolean hasBackButton() {
        return true;
    }
}
