package bps.module.dms.service;

import bps.module.dms.dto.GlobalSettingsDto;

/**
 * Interface for global settings service.
 */
public interface IGlobalSettingsService {

	/**
	 * @return Global settings for documents.
	 */
	GlobalSettingsDto get();
	
	/**
	 * Saves global settings for documents.
	 * @param settings Global settings for documents.
	 */
	void save(GlobalSettingsDto settings);
	
}
