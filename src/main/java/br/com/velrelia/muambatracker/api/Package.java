/*
 * Serializable record for one tracked package: its tracking number, tags, track history and status
 * flags, stored by MuambatorClient through Codec. Identity rests on the tracking number. Equality
 * also compares tags and tracks but ignores the flags and the update date.
 */
package br.com.velrelia.muambatracker.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class Package implements Serializable
{
	/**
	 * Changing this makes stored files fail to load with InvalidClassException, which
	 * MuambatorClient handles by dropping the data and forcing a refresh.
	 */
	private static final long serialVersionUID = 5L;
	private String trackingNumber;
	private final List<String> tags = new ArrayList<String>();
	private final List<Track> tracks = new ArrayList<Track>();
	private boolean archived;
	private boolean taxed;
	private boolean delivered;
	private boolean untraceable;
	private Date lastUpdate;
	private boolean markAsDelivered;
	
	public boolean isDelivered()
	{
		return delivered;
	}
	
	public void setDelivered(boolean delivered)
	{
		this.delivered = delivered;
	}
	
	public boolean isUntraceable()
	{
		return untraceable;
	}
	
	public void setUntraceable(boolean untraceable)
	{
		this.untraceable = untraceable;
	}

	public boolean isMarkAsDelivered()
	{
		return markAsDelivered;
	}

	public void setMarkAsDelivered(boolean markAsDelivered)
	{
		this.markAsDelivered = markAsDelivered;
	}

	public Date getLastUpdate()
	{
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate)
	{
		this.lastUpdate = lastUpdate;
	}

	public String getTrackingNumber()
	{
		return this.trackingNumber;
	}
	
	/**
	 * Returns the live list, so changes through it alter this package.
	 */
	public List<String> getTags()
	{
		return this.tags;
	}
	
	public void addTag(String tag)
	{
		this.tags.add(tag);
	}
	
	public void addTags(List<String> tags)
	{
		this.tags.addAll(tags);
	}
	
	public Track getLastTrack()
	{
		// The "last" track is index 0, so the result depends on insertion order or the comparator
		// given to sortTracks. An empty list throws IndexOutOfBoundsException.
		return this.tracks.get(0);
	}
	
	public List<Track> getTracks()
	{
		return this.tracks;
	}
	
	public void addTrack(Track track)
	{
		this.tracks.add(track);
	}

	public void setTrackingNumber(String trackingNumber)
	{
		this.trackingNumber = trackingNumber;		
	}

	public void sortTracks(Comparator<Track> c)
	{
		Collections.sort(this.tracks, c);
	}

	public void addTracks(List<Track> tracks)
	{
		this.tracks.addAll(tracks);
	}

	public boolean isArchived()
	{
		return archived;
	}

	public void setArchived(boolean archived)
	{
		this.archived = archived;
	}

	public boolean isTaxed()
	{
		return taxed;
	}

	public void setTaxed(boolean taxed)
	{
		this.taxed = taxed;
	}

	@Override
	public int hashCode()
	{
		// Uses only the tracking number, which stays consistent with equals because equal packages
		// share it. A null tracking number throws NullPointerException here and in equals.
		return this.trackingNumber.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Package other = (Package) obj;
		if (!trackingNumber.equals(other.trackingNumber))
		{
			return false;
		}
		if (!tags.equals(other.tags))
		{
			return false;
		}
		if (!tracks.equals(other.tracks))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(this.trackingNumber);
		buf.append(" tags: ");
		buf.append(this.tags.toString());
		buf.append(" last track [");
		
		// The guard keeps getLastTrack's exception off packages that have no tracks.
		if (!this.tracks.isEmpty())
		{
			buf.append(this.getLastTrack());
		}
		
		buf.append("]");
		
		return buf.toString();
	}
}
