package bps.module.dms.model.report;

import bps.core.model.DBEntity;
import bps.module.dms.service.report.generic.field.Field;
import bps.module.dms.service.report.generic.field.FieldOperation;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * Created for filtering fields managed in {@link GenericReport}.
 */
@Entity
public class GenericReportCondition extends DBEntity {

	/** Report to which this condition applies. */
	@ManyToOne(fetch = FetchType.LAZY)
	private GenericReport report;
	
	/** Filter conditions for a single field. */
	@OneToMany(mappedBy = "reportCondition", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	private List<GenericReportCondition.GenericReportFieldCondition> fieldConditions = new ArrayList<>();
	
	/**
	 * @return Report that will be filtered.
	 */
	public GenericReport getReport() {
		return report;
	}
	
	/**
	 * @return Conditions for columns.
	 */
	public List<GenericReportCondition.GenericReportFieldCondition> getFieldConditions() {
		return fieldConditions;
	}

	/**
	 * Set report that is filtered.
	 * @param report Report to filter.
	 */
	public void setReport(GenericReport report) {
		this.report = report;
	}

	/**
	 * Set filter settings for report columns.
	 * @param fieldConditions List of column filters.
	 */
	public void setFieldConditions(List<GenericReportCondition.GenericReportFieldCondition> fieldConditions) {
		this.fieldConditions = fieldConditions;
	}

	/**
	 * Holds filter condition for the specific report column (field).
	 */
	@Entity(name = "dms_GenericReportConditionFieldCondition")
	public static class GenericReportFieldCondition extends DBEntity {
		
		/** Reference to the main filter object. */
		@ManyToOne(fetch = FetchType.LAZY)
		private GenericReportCondition reportCondition;
		
		/** Field to filter. */
		@Enumerated(EnumType.STRING)
		private Field field;
		
		/** Filter expression. */
		@Enumerated(EnumType.STRING)
		private FieldOperation condition;
		
		/** Value for expression. */
		private String value;
		
		/**
		 * @return Filter root.
		 */
		public GenericReportCondition getReportCondition() {
			return reportCondition;
		}

		/**
		 * @return Field subject to filtering.
		 */
		public Field getField() {
			return field;
		}

		/**
		 * @return Operation used in filter.
		 */
		public FieldOperation getCondition() {
			return condition;
		}

		/**
		 * @return Value used in filter.
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Set main filter.
		 * @param reportCondition Filter entity.
		 */
		public void setReportCondition(GenericReportCondition reportCondition) {
			this.reportCondition = reportCondition;
		}

		/**
		 * Set field to filter.
		 * @param field Field.
		 */
		public void setField(Field field) {
			this.field = field;
		}

		/**
		 * Set condition type (operation).
		 * @param condition Condition.
		 */
		public void setCondition(FieldOperation condition) {
			this.condition = condition;
		}

		/**
		 * Set value used in filter.
		 * @param value Value.
		 */
		public void setValue(String value) {
			this.value = value;
		}
		
	}
	
}
