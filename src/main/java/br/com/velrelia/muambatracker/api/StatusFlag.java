/*
 * Colour-coded tracking states that ResponseProcessor assigns to each Track.
 */
package br.com.velrelia.muambatracker.api;

public enum StatusFlag {

    DELIVERED_GREEN,

    GOING_TO_DELIVERY_BLUE,

    WAITING_RETRIEVE_RED,

    RECEIVED_YELLOW,

    IN_TRANSIT_ORANGE,

    UNTRACEABLE_BLACK,

    GLOBAL_GLOBE
}
