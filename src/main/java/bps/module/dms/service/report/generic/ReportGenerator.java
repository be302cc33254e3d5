package bps.module.dms.service.report.generic;

import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.ConditionGroup;
import bps.core.repository.common.ConditionValue;
import bps.core.repository.common.Filter;
import bps.core.repository.common.Join;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.report.GenericReport;
import bps.module.dms.model.report.GenericReportCondition;
import bps.module.dms.service.document.IAccessService;
import bps.module.dms.service.report.generic.condition.FieldConditionProcessor;
import bps.module.dms.service.report.generic.field.Field;
import bps.module.dms.service.report.generic.field.FieldType;
import bps.module.dms.service.report.generic.field.FieldTypePrinter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Генерирует табличный результат отчета.
 *
 */
class ReportGenerator {

    private final CommonRepository repository;
    private final IAccessService accessService;
    private final FieldConditionProcessor conditionProcessor;
    private final FieldTypePrinter fieldTypePrinter = FieldTypePrinter.INSTANCE;

    ReportGenerator(CommonRepository commonRepository, IAccessService bpsAccessService, FieldConditionProcessor bpsConditionProcessor) {
        this.repository = commonRepository;
        this.accessService = bpsAccessService;
        this.conditionProcessor = bpsConditionProcessor;
    }

    /**
     * Сгенерировать табличный результат отчета.
     *
     * @param genericReport модель отчета
     * @param executor      исполнитель
     * @return табличный результат
     * @throws BPException ошибка согласно заданному processor
     */
    Table<ReportRow> generate(GenericReport genericReport, User executor) throws BPException {

        // Формируется список полей, которые нужно получить согласно отчету.
        // Текстовое представление полей разделено запятыми.
        List<Field> fields = new ArrayList<>(genericReport.getColumnFields());
        if (fields.isEmpty()) {
            throw new BPException("empty_selection", "dms.errors.report.generic.empty_selection", new BPException.WEP[0]);
        }
        // The id is appended last to a copy of the report's list, so the stored report keeps its own
        // columns. aggregateData groups rows by it, and it is removed again after aggregation.
        fields.add(Field.ID);
        String targetFields = fields.stream()
                .map(Field::getQueryParam)
                .collect(Collectors.joining(","));

        // Формируется часть запроса, которая представляет сортировку результата.
        String order = genericReport.getOrderFields().stream().map(orderField -> {
            try {
                // Each order entry is a field name followed by a two-letter direction. For
                // example, "TITLESA" sorts by TITLE ascending, and any other suffix sorts
                // descending. Names that are not Field constants are dropped from the ordering.
                int orderFieldLength = orderField.length();
                String fieldName = orderField.substring(0, orderFieldLength - 2);
                String directionPostfix = orderField.substring(orderFieldLength - 2, orderFieldLength);
                Field orderFieldEnum = Field.valueOf(fieldName);
                return orderFieldEnum.getQueryParam() + " " +
                        (GenericReport.SORT_ASCENDING.equalsIgnoreCase(directionPostfix) ? "ASC" : "DESC");
            }
            catch (IllegalArgumentException e) {
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.joining(","));

        // Формируются массивы условий, которые представляют фильтрация результатов.
        List<ConditionGroup> conditionGroups = genericReport.getConditions().stream()
                .map(GenericReportCondition::getFieldConditions)
                .filter(conditionList -> !conditionList.isEmpty())
                .map(conditionList -> {
                    // Field conditions within one report condition are joined with AND, and the
                    // resulting groups are joined with OR. Report conditions with no field
                    // conditions are skipped.
                    List<ConditionValue> conditions = conditionList.stream()
                            .map(conditionProcessor::toCondition)
                            .collect(Collectors.toList());
                    return Filter.and(conditions);
                }).collect(Collectors.toList());

        // Добавляем условие получения документов с правом просмотра.
        ConditionValue viewAccessCondition = accessService.getViewAccessConditions(executor);
        // The view-access condition is always ANDed on top, so the report returns only documents
        // the executor may view.
        ConditionGroup conditions = Filter.and(new ConditionValue[] {
                Filter.or(conditionGroups),
                viewAccessCondition
        });

        // Данные документа, которые зависят от типа/категории, находятся в другой таблице DocumentVersionExplicit,
        // используется вывод через JoinType.LEFT.
        List<Join> joins = new ArrayList<>();
        for (Field field : fields) {
            if (FieldType.DB_ENTITY_DATA.contains(field.getType())) {
                // Fields whose type is in DB_ENTITY_DATA are read through a left join under the
                // alias explicit_<name>. The select list refers to that alias instead of the
                // field's own query parameter.
                joins.add(Join.joinLeft(field.getQueryParam(), "explicit_" + field.name()));
                targetFields = targetFields.replaceAll(field.getQueryParam(), "explicit_" + field.name());
            }
        }

        // Выполняется запрос с условиями, используемыми в исходном представлении: бд, полученные поля и, при наличии, сортировка.
        List<Object> data = repository.customizedQuery(
                "SELECT DISTINCT " + targetFields,
                "",
                DocumentVersion.class,
                new Filter().alias("dv").joins(joins).where(new ConditionValue[] { conditions }),
                order,
                true,
                null,
                null
        );

        // Данные агрегируются по id документа, каждая строка представлена массивом значений полей.
        List<Object> aggregateData = aggregateData(data, fields);
        // The id may be removed only after aggregateData, which finds it by its index in this
        // list.
        fields.remove(Field.ID);

        // Задается функция для получения списка строк из двумерного списка полученных данных,
        // списки функций разнятся в зависимости от количества полей, переданных на вход генерации отчета.
        Function<Object, ReportRow> fieldPrinter =
                fields.size() == 1 ? singleFieldPrinter(fields) : multipleFieldsPrinter(fields);
        // The printer is chosen by the field count after the id has been removed.
        List<ReportRow> rows = aggregateData.stream().map(fieldPrinter).collect(Collectors.toList());

        Table<ReportRow> table = new Table<>();
        table.setItems(rows);
        // The total is the full row count; no paging is applied.
        table.setTotal(rows.size());

        return table;
    }

    /**
     * Данные, полученные через DISTINCT, приводятся в соответствии с Entity-представлением для вывода данных, которые зависят от типа/категории.
     *
     * @param data   данные из запроса
     * @param fields запрошенные поля
     * @return лист сгруппированных данных
     */
    private List<Object> aggregateData(List<Object> data, List<Field> fields) {

        // Т.к. при работе с Join выводятся данные, повторяющиеся по id из DocumentVersion,
        // а данные из DocumentVersionExplicit сформированы в List,
        // выполняется преобразование полученных данных.

        if (data.size() > 0) {
            // The id column is the last one, because Field.ID was appended last. resultRow below
            // has one slot fewer and is indexed by the same column numbers, which fits only while
            // the id stays last.
            int idIndex = fields.indexOf(Field.ID);

            // Отбираются все уникальные id
            List<Long> ids = data.stream()
                    .map(x -> ((Long) ((Object[]) x)[idIndex]))
                    .distinct()
                    .collect(Collectors.toList());

            ArrayList<Object> result = new ArrayList<>();
            // All rows have the same width, so the first row gives the column count.
            Integer columnsCount = ((Object[]) data.get(0)).length;
            ids.forEach(x -> {
                List<Object> dataRows = data.stream()
                        .filter(row -> Objects.equals((((Object[]) row)[idIndex]), x))
                        .collect(Collectors.toList());
                // A column is marked as differing when any row of this document disagrees with the
                // first row in that column.
                List<Integer> diffColumns = new ArrayList<>();
                for (int i = 0; i < columnsCount; i++) {
                    Object firstValue = ((Object[]) dataRows.get(0))[i];
                    for (int j = 1; j < dataRows.size(); j++) {
                        // Если хоть одно значение колонки не содержится в firstValue, (в этом же index), то i-ю колонку нужно разбить.
                        if (!Objects.equals(((Object[]) dataRows.get(j))[i], firstValue)) {
                            diffColumns.add(i);
                            break;
                        }
                    }
                }
                // Создается новый массив для использования данных
                Object[] resultRow = new Object[columnsCount - 1];
                // For id 7 with rows [A, x, 7] and [A, y, 7], the result is [A, [x, y]]. The equal
                // column stays a single value, and the differing column becomes a list of all its
                // values in row order.
                for (int column = 0; column < columnsCount; column++) {
                    if (column != idIndex) { // не нужен id
                        if (!diffColumns.contains(column)) { // если значения в i-й колонке у всех строк равны, то эти данные записываем в результат
                            resultRow[column] = ((Object[]) dataRows.get(0))[column];
                        } else { // иначе добавляем массив из всех данных по этой колонке
                            List<Object> resultValue = new ArrayList<>(dataRows.size());
                            for (Object row : dataRows) {
                                resultValue.add(((Object[]) row)[column]);
                            }
                            resultRow[column] = resultValue;
                        }
                    }
                }
                result.add(resultRow);
            });
            return result;
        }

        // No data gives an empty list, and so an empty table.
        return new ArrayList<>();
    }

    private Function<Object, ReportRow> multipleFieldsPrinter(List<Field> fields) {
        return rowO -> {
            Object[] row = ((Object[]) rowO);
            List<String> values = new ArrayList<>();
            // Field i prints value i, so the row width must not exceed the size of the field list.
            for (int i = 0, len = row.length; i < len; i++) {
                Field field = fields.get(i);
                values.add(fieldTypePrinter.print(field.getType(), row[i]));
            }
            return new ReportRow(values);
        };
    }

    private Function<Object, ReportRow> singleFieldPrinter(List<Field> fields) {
        return rowO -> {
            Field field = fields.get(0);
            // With a single field, the aggregated row holds one value, which is passed to the printer.
            return new ReportRow(Collections.singletonList(fieldTypePrinter.print(field.getType(), ((Object[]) rowO)[0])));
        };
    }
}
