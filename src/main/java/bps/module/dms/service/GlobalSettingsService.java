/*
 * Reads and writes the single global settings record for documents through the common repository,
 * converting between the entity and its DTO. `get` returns the first stored row or falls back to a
 * new unsaved entity. `save` either loads the row named by the DTO id and copies the values onto
 * it, or persists a new entity.
 */
package bps.module.dms.service;

import bps.core.repository.CommonRepository;
import bps.module.dms.dto.GlobalSettingsDto;
import bps.module.dms.model.GlobalSettings;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service that handles global settings.
 */
@Service
public class GlobalSettingsService implements IGlobalSettingsService {
	
	/** Database access. */
	private CommonRepository repository;

	/**
	 * GlobalSettingsService constructor.
	 * @param commonRepository Database access.
	 */
	public GlobalSettingsService(CommonRepository commonRepository) {
		this.repository = commonRepository;
	}

	@Override
	@Transactional
	public GlobalSettingsDto get() {
		List<GlobalSettings> settings = repository.all(GlobalSettings.class);
		GlobalSettings set = new GlobalSettings();
		// With no stored row, the values of a new entity are returned, so this method never
		// returns null.
		if (settings != null && settings.size() > 0) {
			set = settings.get(0);
		}
		return new GlobalSettingsDto(set.getId(), set.getVersionAutoInc(), set.getNotificationDeltaDays());	
	}

	@Override
	@Transactional
	public void save(GlobalSettingsDto settings) {
		GlobalSettings set = new GlobalSettings(settings.getVersionAutoInc(), settings.getNotificationDeltaDays());
		// A null or non-positive id means a new record; otherwise the stored entity is updated in
		// place and the entity built above is dropped.
		if (settings.getId() != null && settings.getId() > 0) {
			set = repository.get(GlobalSettings.class, settings.getId());
			set.setNotificationDeltaDays(settings.getNotificationDeltaDays());
			set.setVersionAutoInc(settings.getVersionAutoInc());
		}
		repository.save(set);
	}

}
