package com.welletec.android.library;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

// Class and method names are bound by native code and must not change
class c_2
{
    /**
     * Dispatches billing commands by number. Unknown commands, and kRequestConnect after it
     * requests a connection, return false.
     */
    @Keep
    public boolean a( int a_Command, Object a_Data, int a_Return )
    {
        boolean ret = false;

        switch ( a_Command )
        {
            case BillingBridge.kQueryExposesData:
                return bridge.exposesData();

            case BillingBridge.kQueryIsBillingSupported:
                return bridge.isBillingSupported();

            case BillingBridge.kQueryIsBusy:
                return bridge.isBusy();

            case BillingBridge.kRequestPurchaseItem:
                return bridge.purchaseItem( (String)a_Data );

            case BillingBridge.kRequestData:
                // kRequestData expects a String[]; an empty array returns false without calling the
                // bridge, and a_Return is passed through.
                String[] args = (String[])a_Data;

                if( args.length <= 0 )
                {
                    return false;
                }

                List<String> items = new ArrayList<String>( args.length );

                for( String str : args )
                {
                    items.add( str );
                }

                return bridge.requestData( items, a_Return );

            case BillingBridge.kRequestRestorePurchases:
                return bridge.restorePurchases();

            case BillingBridge.kRequestConnect:
                bridge.requestConnect();
                break;
        }

        return ret;
    }

    /**
     * A native overload of a, which differs from the dispatcher by its boolean last parameter.
     */
    public native void a( int a_Token, Object a_Data, boolean a_Status );

    public native String b();

    final BillingBridge bridge;


    c_2(BillingBridge a_Bridge)
    {
        bridge = a_Bridge;
    }
}
