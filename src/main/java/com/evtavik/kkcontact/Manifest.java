package com.evtavik.kkcontact;

public final class Manifest {
    public static final class permission {
        public static final String kkcontact="getui.permission.GetuiService.com.abv.kkcontact";
    }
}
