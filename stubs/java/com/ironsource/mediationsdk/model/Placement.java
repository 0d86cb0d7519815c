// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk): an ad placement.
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String name;

    public Placement(String name) {
        this.name = name;
    }

    public String getPlacementName() {
        return name;
    }
}
