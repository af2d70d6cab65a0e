/*
 * Value object for one tracking event: where and when it happened, its situation text and its
 * status flag. It is Serializable, and equality and hashing cover all four fields. Date and
 * location may be null, since ResponseProcessor creates placeholder tracks without either.
 */
package br.com.velrelia.muambatracker.api;

import java.io.Serializable;
import java.util.Date;

public final class Track implements Serializable {
    /**
     * Data serialized under a different serialVersionUID value fails to deserialize into this
     * class.
     */
    private static final long serialVersionUID = 3L;
    private String location;
    private Date date;
    private String situation;
    private StatusFlag statusFlag;

    public String getLocation() {
        return location;
    }

    public Date getDate() {
        return date;
    }

    public String getSituation() {
        return situation;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setSituation(String situation) {
        this.situation = situation;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public StatusFlag getStatusFlag() {
        return statusFlag;
    }

    public void setStatusFlag(StatusFlag statusFlag) {
        this.statusFlag = statusFlag;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        result = prime * result + ((location != null) ? location.hashCode() : 0);
        result = prime * result + situation.hashCode();
        result = prime * result + statusFlag.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Track other = (Track) obj;
        if (statusFlag != other.statusFlag)
            return false;
        if (date == null) {
            if (other.date != null)
                return false;
        } else if (!date.equals(other.date))
            return false;
        // Throws NullPointerException if this track's situation is null.
        if (!situation.equals(other.situation))
            return false;
        if (location == null) {
            if (other.location != null)
                return false;
        } else if (!location.equals(other.location))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return this.date + " - " + this.situation;
    }
}
