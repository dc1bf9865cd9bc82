// Stand-in for the AMap SDK: input suggestions, answered from the shipped place list (keyword in name or address).
package com.amap.api.services.help;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    private final InputtipsQuery query;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    /**
     * Blocking. Places whose name contains the keyword come before those matching only by address,
     * and, without the city limit, places of the query's city come first. At most 10 tips.
     */
    public List<Tip> requestInputtips() throws AMapException {
        // Suggestions come from the bundled place list with no network call, whereas the AMap SDK
        // asks its online input-tips service.
        String keyword = query == null || query.getKeyword() == null ? "" : query.getKeyword().trim();
        if (keyword.isEmpty()) throw new AMapException(AMapException.AMAP_CLIENT_INVALID_PARAMETER);
        List<Places.Place> ranked = new ArrayList<>();
        for (int rank = 0; rank < 4; rank++) {
            boolean inCity = rank < 2;
            boolean byName = rank % 2 == 0;
            if (!inCity && query.getCityLimit()) break;
            for (Places.Place p : Places.all()) {
                if (Places.inCity(p, query.getCity()) != inCity) continue;
                boolean name = p.name.contains(keyword);
                if (byName ? name : !name && p.address.contains(keyword)) ranked.add(p);
            }
        }
        ArrayList<Tip> tips = new ArrayList<>();
        for (Places.Place p : ranked.subList(0, Math.min(10, ranked.size()))) {
            String district = p.city.province.equals(p.city.name) ? p.city.name + p.district : p.city.province + p.city.name + p.district;
            tips.add(new Tip(p.id, p.name, p.address, district, p.adCode, p.type, new LatLonPoint(p.lat, p.lng)));
        }
        return tips;
    }
}
