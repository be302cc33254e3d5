package bps.module.dms.model.report;

import bps.core.model.DBPermanentEntity;
import bps.core.util.StringUtils;
import bps.module.dms.service.report.generic.field.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Report definition: titles, column fields, sorting and filter conditions.
 */
@Entity
public class GenericReport extends DBPermanentEntity {

	/** Value for marking ascending sorting. */
	public static final String SORT_ASCENDING = "SA";
	/** Value for marking sorting by descending. */
	public static final String SORT_DESCENDING = "SD";
	
	/** Locale (ISO2) and title - at least one must exist. */
	@NotEmpty
	@ElementCollection(fetch = FetchType.EAGER)
	@MapKeyColumn(name = "lang")
	@Column(name = "title")
	@Type(type = "org.hibernate.type.StringNVarcharType")
	private Map<String, String> titles = new HashMap<>();
	
	/** List of fields used as report columns. */
	@NotEmpty
	@ElementCollection(fetch = FetchType.LAZY)
	@CollectionTable(name = "dms_GenericReportColumnFields", joinColumns = @JoinColumn(name = "reportId"))
	@Column(name = "fieldId")
	@Enumerated(EnumType.STRING)
	@OrderColumn(name = "orderNumber")
	private List<Field> columnFields = new ArrayList<>();
	
	/** Sorting for a given field. */
	@ElementCollection(fetch = FetchType.LAZY)
	@CollectionTable(name = "dms_GenericReportOrderFields", joinColumns = @JoinColumn(name = "reportId"))
	@Column(name = "fieldId")
	@OrderColumn(name = "orderNumber")
	private List<String> orderFields = new ArrayList<>();
	
	/** Filter options (conditions) for a given field. */
	@OneToMany(mappedBy = "report", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	private List<GenericReportCondition> conditions = new ArrayList<>();
	
	/**
	 * @return Custom names of this report.
	 */
	public Map<String, String> getTitles() {
		return titles;
	}
	
	/**
	 * @return List of fields used in this report.
	 */
	public List<Field> getColumnFields() {
		return columnFields;
	}
	
	/**
	 * @return List of fields used for sorting.
	 */
	public List<String> getOrderFields() {
		return orderFields;
	}

	/**
	 * @return Filter conditions for given fields.
	 */
	public List<GenericReportCondition> getConditions() {
		return conditions;
	}

	/**
	 * Setting report names (titles).
	 * @param titles Titles.
	 */
	public void setTitles(Map<String, String> titles) {
		this.titles = titles;
	}

	/**
	 * Setting used report fields.
	 * @param columnFields List of fields.
	 */
	public void setColumnFields(List<Field> columnFields) {
		this.columnFields = columnFields;
	}

	/**
	 * Set fields used for sorting.
	 * @param orderFields List of fields.
	 */
	public void setOrderFields(List<String> orderFields) {
		this.orderFields = orderFields;
	}
	
	/**
	 * Sets fields used in a filter.
	 * @param conditions Conditions for given fields.
	 */
	public void setConditions(List<GenericReportCondition> conditions) {
		this.conditions = conditions;
	}
	
	/**
	 * @return Title in the current locale.
	 */
	public String getTitle() {
		return getTitle(null);
	}
	
	/**
	 * @param locale Locale.
	 * @return Title in this locale if any exists without fallback to another.
	 */
	public String getTitle(Locale locale) {
		if (titles != null) {
			Locale loc = (locale == null ? LocaleContextHolder.getLocale() : locale);
			String title = titles.get(loc.getLanguage().toUpperCase());

			return StringUtils.isEmpty(title) ? "" : title;
		} else {
			return null;
		}
	}
	
}
