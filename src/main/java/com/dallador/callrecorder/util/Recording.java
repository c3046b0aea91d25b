/*
 * Plain holder for one recording: the file, the number and direction read from its name, the
 * contact name, and ready-made display texts; all fields are public and are set by callers.
 */
package com.dallador.callrecorder.util;

import java.io.File;
import java.sql.Date;

/**
 * One recording file, with the values read from its name and the texts that the list, the player
 * and the details pane show.
 */
public class Recording {

    public File file;
    public String number;
    /**
     * The contact's name, or null when the number belongs to no contact.
     */
    public String name;
    public boolean incoming;
    /**
     * Used for sorting; dateText and time are what is shown.
     */
    public Date date;
    public String dateText;
    public String time;
    public String size;
}
