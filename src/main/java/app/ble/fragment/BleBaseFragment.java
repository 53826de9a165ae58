/*
 * Keeps a card-result broadcast receiver registered only while the fragment is resumed and hands
 * each broadcast's card type to onCardReceived, which subclasses can override. createForPage maps
 * a page flag from AppConfig to the matching subclass.
 */
package app.ble.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import app.util.AppConfig;
import app.util.Logger;
import com.talnolix.bh04.easyhf.BleMainActivity;
import android.support.v4.app.Fragment;

public class BleBaseFragment extends Fragment {
    private CardResultReceiver cardReceiver;
    
        @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver that onResume() registered. The two calls must stay paired.
        BleMainActivity.broadcastManager.unregisterReceiver(cardReceiver);
    }

        @Override
        public void onResume() {
            super.onResume();
            
            // A fresh receiver is created on each call, so onPause() always unregisters the latest one.
            cardReceiver = new CardResultReceiver();
            IntentFilter filter = new IntentFilter("com.talnolix.ble.easyhf.CardResult");
            BleMainActivity.broadcastManager.registerReceiver(cardReceiver, filter);
        }

        /**
         * The default hook only logs; it runs each time a matching broadcast arrives while the
         * fragment is resumed.
         */
        protected void onCardReceived(int cardType) {
        Logger.logInfo("BleBaseFragment", "onReceiveCard: " + cardType);
        }

    class CardResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the cardType extra is delivered as 0.
            int cardType = intent.getIntExtra("cardType", 0);
            onCardReceived(cardType);
        }
    }
    

    /**
     * TextUtils.equals accepts null, so a null or unmatched flag gives no fragment and null is
     * returned.
     */
    public static BleBaseFragment createForPage(String flag) {
        BleBaseFragment fragment = null;
        if (TextUtils.equals(flag, AppConfig.identifyBleFlag)) {
            fragment = new BleIdentifyFragment();
        }
        else if (TextUtils.equals(flag, AppConfig.demonstrationBleFlag)) {
            fragment = new BleDemoFragment();
        }
        else if (TextUtils.equals(flag, AppConfig.encodeBleFlag)) {
            fragment = new BleCardFragment();
        }
        else if (TextUtils.equals(flag, AppConfig.readWriteBleFlag)) {
            fragment = new BleTabsFragment();
        }
        
        return fragment;
    }
}
