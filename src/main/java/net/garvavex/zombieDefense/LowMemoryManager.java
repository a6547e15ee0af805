/*
 * Keeps a static, keyed registry of weakly held receivers and broadcasts a low-memory event to
 * every receiver still alive. Free and native heap figures are logged before and after the
 * broadcast and two GC requests, so the logs show what the cleanup recovered.
 */
package net.garvavex.zombieDefense;

import android.os.Debug;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

public class LowMemoryManager {
    public static interface LowMemoryReceiver {
        public void onLowMemory();
    }

    /**
     * Weak references let a registered receiver be collected without unregistering. Registering
     * again with an equal key replaces the earlier entry.
     */
    private static final HashMap<Object, WeakReference<LowMemoryReceiver>> s_receivers = new HashMap<Object, WeakReference<LowMemoryReceiver>>();

    public static void registerReceiver(Object key, LowMemoryReceiver receiver) {
        s_receivers.put(key, new WeakReference<LowMemoryReceiver>(receiver));
    }

    public static void unregisterReceiver(Object key) {
        s_receivers.remove(key);
    }

    public static void onLowMemory() {
        Log.d("ZombieDefense", "Running on device with " + Runtime.getRuntime().maxMemory() +  " max memory."+
                " Memory free "+ Runtime.getRuntime().freeMemory() +
                ", native heap " + Debug.getNativeHeapSize() +
                ", native heap used " + Debug.getNativeHeapAllocatedSize());

        // Entries whose receiver was collected are skipped but stay in the map. An exception
        // thrown by one receiver is printed so the rest still run.
        for (Iterator<WeakReference<LowMemoryReceiver>> iter = s_receivers.values().iterator(); iter.hasNext();) {
            WeakReference<LowMemoryReceiver> receiver = iter.next();
            if (receiver.get() != null) {
                try {
                    receiver.get().onLowMemory();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // GC is requested after the receivers have dropped their resources, so the second log line
        // can reflect what they freed.
        System.gc();
        System.gc();

        Log.d("ZombieDefense", "Running on device with " + Runtime.getRuntime().maxMemory() +  " max memory."+
                " Memory free "+ Runtime.getRuntime().freeMemory() +
                ", native heap " + Debug.getNativeHeapSize() +
                ", native heap used " + Debug.getNativeHeapAllocatedSize());
    }
}
