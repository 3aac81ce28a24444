/*
 * Seven application states, from INITIAL through credential, database and replication steps to
 * SHOWING_MAIN.
 */
package com.evmero.agcampo;

public enum ApplicationState {
    INITIAL,
    ASKING_CREDENTIALS,
    SHOWING_WELCOME,
    STARTING_DATABASE,
    CREATING_VIEWS,
    STARTING_REPLICATION,
    SHOWING_MAIN
}
