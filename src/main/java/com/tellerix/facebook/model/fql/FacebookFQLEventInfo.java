package com.tellerix.facebook.model.fql;

import java.io.Serializable;

/**
 * Provides the information about the Facebook Event.
 * 
 */
public class FacebookFQLEventInfo implements Serializable {

    /**
     * Keep this value while the field layout stays compatible, so instances serialized earlier can
     * still be read back; change it when a field change breaks that.
     */
    private static final long serialVersionUID = -4280181088300099357L;

    public final long id;

    public final String name;

    public final String description;

    public final String location;

    public final String imageUrl;

    /**
     * Holds start_time exactly as the event query returns it, without conversion.
     */
    public final long date;

    public final boolean isDateOnly;

    /**
     * Constructor.
     * 
     * @param id Unique identifier of the event.
     * @param name Event's name.
     * @param description Event's description.
     * @param location Event's location.
     * @param imageUrl Event's image URL.
     * @param date Start date of the event.
     * @param isDateOnly Whether only the date of the event is given.
     */
    public FacebookFQLEventInfo(final long id, final String name, final String description,
            final String location, final String imageUrl, final long date,
            final boolean isDateOnly) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.location = location;
        this.imageUrl = imageUrl;
        this.date = date;
        this.isDateOnly = isDateOnly;
    }

}
