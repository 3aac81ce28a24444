/*
 * Stores a latitude/longitude point together with a description, an altitude and a time. Each
 * constructor fills more of these, and the altitude and time it omits stay 0.
 */
package com.evmero.agcampo;

import uk.me.jstott.jcoord.LatLng;

class AmostraLL extends LatLng
{
    public String descricao = "";
    private double alt = 0;
    private double time = 0;

    /**
     * Sets the description to null, replacing the "" initialiser, so getDescricao returns null for
     * points made this way.
     */
    public AmostraLL(double lat, double lon) {
        super(lat, lon);
		this.descricao = null;
    }

    public AmostraLL(double lat, double lon, String desc) {
        super(lat, lon);
        this.descricao = desc;
    }

    public AmostraLL(double lat, double lon, String desc, double alt) {
        super(lat, lon);
        this.descricao = desc;
        this.alt = alt;
    }

    public AmostraLL(double lat, double lon, String desc, double alt, double time) {
        super(lat, lon);
        this.descricao = desc;
        this.alt = alt;
        this.time = time;
    }

    public double getAlt() {
        return alt;
    }

    public String getDescricao() {
        return descricao;
    }

    public double getTime() {return time;}

}
