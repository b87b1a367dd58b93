package com.solsavio.weddinglistfrgoog.constants;

public class Constants {

    // Purchase status set by DBHelper.populateGoogleIAPPurchaseStatus: 1 with a receipt on record, 3 without.
    public static int GOOGLE_IAP_STATUS;
}
