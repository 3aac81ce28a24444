/*
 * Nine package-private trigger constants, named after steps such as credentials, welcome,
 * database, views, replication and the main screen.
 */
package com.evmero.agcampo;

enum ApplicationTrigger {
    START_MACHINE,
    GOOD_CREDENTIALS,
    BAD_CREDENTIALS,
    WELCOME_SHOWN,
    START_DATABASE,
    CREATE_VIEWS,
    START_REPLICATION,
    SHOW_WELCOME,
    SHOW_MAIN_ACTIVITY
}
