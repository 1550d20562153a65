/*
 * Collects the devices the Bluetooth search finds into RadarStateFragment. The search's start,
 * stop and cancel events are only logged.
 */
package listener;

import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.zalritra.radar.fragment.RadarStateFragment;

import util.Logger;

/** A scan's results: each new device goes into the fragment's list, its adapter and addressToName. */
public class ScanCallback implements SearchResponse {
    public final RadarStateFragment fragment;

    public ScanCallback(RadarStateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSearchStarted() {
        Logger.debug("开始搜索设备");
    }

    @Override
    public void onDeviceFounded(SearchResult device) {
        String mac = device.getAddress();
        String name = device.getName();
        // The put runs for every sighting, so for an address seen again the latest name wins.
        fragment.addressToName.put(mac, name);
        // deviceList keeps each address once; a repeat sighting leaves the list and the shown flag
        // as they are.
        if (!fragment.deviceList.contains(mac)) {
            fragment.deviceList.add(mac);
            RadarStateFragment.deviceListShown = true;
        }
        if (fragment.deviceAdapter != null) {
            // The adapter gets every sighting, repeats included, with its signal strength. Before
            // the adapter exists, sightings only update the list and the map.
            fragment.deviceAdapter.add(name, mac, device.rssi);
        }
    }

    @Override
    public void onSearchStopped() {
        Logger.debug("搜索结束，设备数：" + fragment.deviceList.size());
    }

    @Override
    public void onSearchCanceled() {
        Logger.debug("搜索取消");
    }
}
