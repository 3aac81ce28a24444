package com.evmero.agcampo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.robolectric.shadows.ShadowDialog;

/** The maps a screen draws: the map its map view was given, a tile overlay's pixel, the navigation screens' map chooser. */
class Maps {

    /** The map handed to the map view of a fragment. */
    static GoogleMap map(Fragment f) {
        GoogleMap[] m = new GoogleMap[1];
        ((MapView) f.getView().findViewById(R.id.map_view)).getMapAsync(g -> m[0] = g);
        shadowOf(Looper.getMainLooper()).idle();
        return m[0];
    }

    /** The colour at (lat, lng) of its zoom-17 tile, as the map asks the tile provider for it. */
    static int pixel(TileProvider provider, double lat, double lng) {
        double n = 256 << 17, s = Math.sin(Math.toRadians(lat));
        double px = (lng + 180) / 360 * n, py = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * n;
        Tile tile = provider.getTile((int) (px / 256), (int) (py / 256), 17);
        return BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getPixel((int) (px % 256), (int) (py % 256));
    }

    /** The map chooser ("Mapas disponíveis:") once it is showing, else null. */
    static AlertDialog chooser() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && "Mapas disponíveis:".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        return null;
    }
}
