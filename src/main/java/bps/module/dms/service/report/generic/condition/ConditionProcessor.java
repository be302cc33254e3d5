/*
 * Contract for the per-field-type handlers: build a query condition from a filter, and render the
 * filter value for display.
 */
package bps.module.dms.service.report.generic.condition;

import bps.core.repository.common.ConditionValue;
import bps.module.dms.model.report.GenericReportCondition;

interface ConditionProcessor {
	ConditionValue toCondition(GenericReportCondition.GenericReportFieldCondition fieldCondition);

	String printValue(GenericReportCondition.GenericReportFieldCondition fieldCondition);
}
