package bps.module.dms.service.report.generic;

import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.dms.model.report.GenericReport;

/**
 * Сервис стандартных отчетов.
 *
 */
public interface GenericReportService {

    /**
     * @param id report id
     * @return report model
     */
    GenericReport get(long id);

    /**
     * Сохранить модель отчета.
     *
     * @param report   отчет
     * @param executor исполнитель
     */
    void save(GenericReport report, User executor) throws BPException;

    /**
     * Удалить отчет.
     *
     * @param id       id отчета
     * @param executor исполнитель
     */
    void delete(long id, User executor) throws BPException;

    /**
     * Сгенерировать табличный отчет.
     *
     * @param genericReport модель отчета
     * @param executor      исполнитель
     * @return результат
     */
    Table<ReportRow> generate(GenericReport genericReport, User executor) throws BPException;

    /**
     * Выгрузить отчет как pdf документ.
     *
     * @param genericReport модель отчета
     * @param executor      исполнитель
     * @return данные pdf
     */
    byte[] pdf(GenericReport genericReport, User executor) throws BPException;

    /**
     * Выгрузить отчет как xlsx документ.
     *
     * @param genericReport модель отчета
     * @param executor      исполнитель
     * @return данные xlsx
     */
    byte[] xlsx(GenericReport genericReport, User executor) throws BPException;
}
