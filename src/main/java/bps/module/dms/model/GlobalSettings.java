/*
 * JPA entity holding two module-wide long settings. The no-argument constructor leaves both at 1,
 * and the two-argument constructor sets both at once.
 */
package bps.module.dms.model;

import bps.core.model.DBPermanentEntity;

import javax.persistence.Entity;

@Entity(name = "dms_GlobalSettings")
public class GlobalSettings extends DBPermanentEntity {

    private long versionAutoInc = 1;
    private long notificationDeltaDays = 1;
	public long getVersionAutoInc() {
		return versionAutoInc;
	}
	public long getNotificationDeltaDays() {
		return notificationDeltaDays;
	}
	public void setVersionAutoInc(long versionAutoInc) {
		this.versionAutoInc = versionAutoInc;
	}
	public void setNotificationDeltaDays(long notificationDeltaDays) {
		this.notificationDeltaDays = notificationDeltaDays;
	}
	public GlobalSettings(long versionAutoInc, long notificationDeltaDays) {
		super();
		this.versionAutoInc = versionAutoInc;
		this.notificationDeltaDays = notificationDeltaDays;
	}
	/**
	 * No-argument constructor, which JPA requires; both settings keep their default of 1.
	 */
	public GlobalSettings() {
		super();
	}

}
