package com.welletec.android.library;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

// Class and method names are bound by native code and must not change
class c_2
{
    /**
     * Dispatches billing commands by number. Unknown commands, and command 6 after it requests a
     * connection, return false.
     */
    @Keep
    public boolean a( int a_Command, Object a_Data, int a_Return )
    {
        boolean ret = false;

        switch ( a_Command )
        {
            case 1:
                return bridge.exposesData();

            case 0:
                return bridge.isBillingSupported();

            case 2:
                return bridge.isBusy();

            case 4:
                return bridge.purchaseItem( (String)a_Data );

            case 3:
                // Command 3 expects a String[]; an empty array returns false without calling the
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

            case 5:
                return bridge.restorePurchases();

            case 6:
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
