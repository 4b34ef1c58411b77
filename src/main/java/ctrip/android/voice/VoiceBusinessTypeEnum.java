package ctrip.android.voice;

/**
 * The business lines that the voice FAQ lists, in the order it shows them.
 */
public enum VoiceBusinessTypeEnum {
    Flight, Hotel, Train, TravelAround, TravelFree, TravelGroup, Ticket, Destination, MyCtrip, Local, Groupon
}
