package bps.core.repository;

import bps.core.annotation.loggable.Loggable;
import bps.core.annotation.loggable.LoggableField;
import bps.core.model.DBEntity;
import bps.core.model.DBPermanentEntity;
import bps.core.repository.common.Filter;
import bps.core.repository.common.QueryContext;
import bps.core.repository.log.FieldDiff;
import bps.core.repository.log.FieldDiffCalculator;
import bps.core.util.BPException;
import bps.module.admin.model.ChangeLogItem;
import bps.module.admin.model.ChangeLogRecord;
import bps.module.admin.model.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ReflectionUtils;

/**
 * Generic data access for all entities: load, query through {@link Filter}, save with change log,
 * soft or hard delete.
 */
@Repository
@Transactional
public class CommonRepository {

    @PersistenceContext
    private EntityManager em;

    /**
     * @return the entity, or null when no entity has the id (deleted ones included)
     */
    public <T> T get(Class<T> type, Long id) {
        return id == null ? null : em.find(type, id);
    }

    /**
     * Like {@link #get}, with the named lazy associations (dotted paths allowed) initialised.
     */
    public <T> T getStateful(Class<T> type, long id, String... fetchPaths) {
        T entity = get(type, id);
        initialize(entity, fetchPaths);
        return entity;
    }

    public <T> List<T> all(Class<T> type) {
        return all(type, new Filter());
    }

    public <T> List<T> all(Class<T> type, Filter filter) {
        return select(type, new QueryContext(em.getMetamodel(), type, filter), null, true, null, null);
    }

    /**
     * @return the first match, or null
     */
    public <T> T find(Class<T> type, Filter filter) {
        return find(type, filter, null, true);
    }

    public <T> T find(Class<T> type, Filter filter, String... fetchPaths) {
        return find(type, filter, null, true, fetchPaths);
    }

    /**
     * @return the first match in the given order (a root attribute, join alias or alias-qualified path),
     * or null
     */
    public <T> T find(Class<T> type, Filter filter, String orderBy, boolean asc, String... fetchPaths) {
        List<T> result = select(type, new QueryContext(em.getMetamodel(), type, filter), orderBy, asc, null, 1);
        T entity = result.isEmpty() ? null : result.get(0);
        initialize(entity, fetchPaths);
        return entity;
    }

    public <T> long count(Class<T> type) {
        return count(type, new Filter());
    }

    public <T> long count(Class<T> type, Filter filter) {
        return count(new QueryContext(em.getMetamodel(), type, filter));
    }

    /**
     * Fills the table with the page it asks for (page, page size, order, direction) and the total.
     */
    public <T> void list(Class<T> type, Table<T> table, Filter filter) {
        list(type, table, filter, new String[0]);
    }

    public <T> void list(Class<T> type, Table<T> table, Filter filter, String... fetchPaths) {
        QueryContext context = new QueryContext(em.getMetamodel(), type, filter);
        long total = count(context);
        table.setTotal(total);
        if (table.getPage() > table.getPages()) {
            table.setPage(table.getPages());
        }
        if (table.getPage() < 1) {
            table.setPage(1);
        }
        List<T> items = new ArrayList<>();
        if (total > 0) {
            boolean paged = table.getPageSize() > 0;
            items = select(type, context, table.getOrder(), table.isAsc(),
                    paged ? (table.getPage() - 1) * table.getPageSize() : null, paged ? table.getPageSize() : null);
            items.forEach(item -> initialize(item, fetchPaths));
        }
        table.setItems(items);
    }

    /**
     * Stores a new entity (its id is set on the instance) or merges the changes of a stored one.
     *
     * @return the managed entity
     */
    public <T> T save(T entity) {
        if (isNew(entity)) {
            em.persist(entity);
            return entity;
        }
        return em.merge(entity);
    }

    /**
     * Like {@link #save(Object)}; for a {@link Loggable} entity also writes a change log record of
     * the changed {@link LoggableField}s, made by the executor.
     */
    public <T> T save(T entity, User executor) throws BPException {
        Class<?> type = Hibernate.getClass(entity);
        Loggable loggable = type.getAnnotation(Loggable.class);
        if (loggable == null) {
            return save(entity);
        }
        boolean isNew = isNew(entity);
        Map<String, Object> oldValues = isNew ? Collections.emptyMap() : readStoredValues(type, identifier(entity));
        T saved = save(entity);
        Map<String, Object> newValues = loggableValues(unproxy(entity));
        List<ChangeLogItem> items = diff(loggable, type, oldValues, newValues);
        if (isNew || !items.isEmpty()) {
            writeLog(loggable, type, identifier(saved), executor, isNew ? "C" : "U", items);
        }
        return saved;
    }

    public void saveBulk(Collection<?> entities) {
        entities.forEach(this::save);
    }

    /**
     * Marks a {@link DBPermanentEntity} deleted, removes any other entity. A missing id is ignored.
     */
    public <T> void delete(Class<T> type, Long id, User executor) {
        T entity = get(type, id);
        if (entity == null) {
            return;
        }
        if (entity instanceof DBPermanentEntity) {
            ((DBPermanentEntity) entity).setDeleted(true);
        } else {
            em.remove(entity);
        }
        Loggable loggable = type.getAnnotation(Loggable.class);
        if (loggable != null) {
            writeLog(loggable, type, id, executor, "D", new ArrayList<>());
        }
    }

    /**
     * Removes the entity. A missing id is ignored.
     */
    public <T> void delete(Class<T> type, Long id) {
        T entity = get(type, id);
        if (entity != null) {
            em.remove(entity);
        }
    }

    /**
     * Loads the entity under a pessimistic write lock.
     *
     * @throws BPException errors.not_found when no entity has the id
     */
    public <T> T acquireLock(Class<T> type, Long id) throws BPException {
        T entity = id == null ? null : em.find(type, id, LockModeType.PESSIMISTIC_WRITE);
        if (entity == null) {
            throw new BPException("NOT_FOUND", "errors.not_found", new BPException.WEP[] {
                    new BPException.WEP("0", type.getSimpleName()), new BPException.WEP("1", id)});
        }
        return entity;
    }

    /**
     * Runs {@code <select> from <Root> <alias> <joins> [where ...] [<clause>] [order by <orderBy>]}.
     *
     * @param select     the select clause, e.g. "SELECT DISTINCT dv.name,dv.id"
     * @param clause     appended after the where clause when not empty (e.g. "group by ...")
     * @param rootType   the root entity
     * @param filter     alias, joins and conditions
     * @param orderBy    the order by list (without "order by"), none when empty; an expression equal to
     *                   the path of a join is replaced by the join's alias
     * @param unused     has no effect
     * @param first      the first row, or null
     * @param max        the maximum number of rows, or null for all
     * @return the rows, each an Object[] with one element per select expression
     */
    public <T> List<Object> customizedQuery(String select, String clause, Class<T> rootType, Filter filter, String orderBy,
                                            boolean unused, Integer first, Integer max) throws BPException {
        QueryContext context = new QueryContext(em.getMetamodel(), rootType, filter);
        StringBuilder jpql = new StringBuilder(select).append(context.from()).append(context.where());
        if (clause != null && !clause.trim().isEmpty()) {
            jpql.append(' ').append(clause);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            jpql.append(" order by ").append(Arrays.stream(orderBy.split(",")).map(term -> {
                String[] parts = term.trim().split("\\s+", 2);
                return context.joinAliasFor(parts[0]) + (parts.length > 1 ? " " + parts[1] : "");
            }).collect(Collectors.joining(", ")));
        }
        List<Object> rows = new ArrayList<>();
        for (Object row : query(jpql.toString(), context, first, max).getResultList()) {
            rows.add(row instanceof Object[] ? row : new Object[] {row});
        }
        return rows;
    }

    private long count(QueryContext context) {
        String root = context.getRootAlias();
        String jpql = "select count(" + (context.isDistinct() ? "distinct " : "") + root + ")" + context.from() + context.where();
        TypedQuery<Long> query = em.createQuery(jpql, Long.class);
        context.bind(query);
        return query.getSingleResult();
    }

    /**
     * Selects the root entities. With distinct, an order expression that is not a column of the root
     * is added to the select list (databases require it there) and the roots are taken from the rows.
     */
    @SuppressWarnings("unchecked")
    private <T> List<T> select(Class<T> type, QueryContext context, String orderKey, boolean asc, Integer first, Integer max) {
        String root = context.getRootAlias();
        String order = context.orderPath(orderKey);
        boolean extraColumn = order != null && context.isDistinct() && !context.isRootColumn(order);
        String jpql = "select " + (context.isDistinct() ? "distinct " : "") + root + (extraColumn ? ", " + order : "")
                + context.from() + context.where() + (order == null ? "" : " order by " + order + (asc ? " asc" : " desc"));
        List<?> rows = query(jpql, context, first, max).getResultList();
        List<T> result = extraColumn
                ? new ArrayList<>(rows.stream().map(row -> (T) ((Object[]) row)[0]).collect(Collectors.toCollection(LinkedHashSet::new)))
                : (List<T>) new ArrayList<>(rows);
        List<String> fetchPaths = context.fetchPaths();
        if (!fetchPaths.isEmpty()) {
            result.forEach(item -> initialize(item, fetchPaths.toArray(new String[0])));
        }
        return result;
    }

    private Query query(String jpql, QueryContext context, Integer first, Integer max) {
        Query query = em.createQuery(jpql);
        context.bind(query);
        if (first != null) {
            query.setFirstResult(first);
        }
        if (max != null) {
            query.setMaxResults(max);
        }
        return query;
    }

    private void initialize(Object entity, String... paths) {
        if (entity == null || paths == null) {
            return;
        }
        for (String path : paths) {
            initialize(entity, path.split("\\."), 0);
        }
    }

    private void initialize(Object entity, String[] segments, int index) {
        Object target = unproxy(entity);
        if (target == null) {
            return;
        }
        Field field = ReflectionUtils.findField(target.getClass(), segments[index]);
        if (field == null) {
            throw new IllegalArgumentException("No attribute " + segments[index] + " in " + target.getClass().getName());
        }
        ReflectionUtils.makeAccessible(field);
        Object value = ReflectionUtils.getField(field, target);
        Hibernate.initialize(value);
        if (index + 1 < segments.length && value != null) {
            Collection<?> children = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Map ? ((Map<?, ?>) value).values() : Collections.singleton(value);
            children.forEach(child -> initialize(child, segments, index + 1));
        }
    }

    private static Object unproxy(Object entity) {
        if (entity instanceof HibernateProxy) {
            return ((HibernateProxy) entity).getHibernateLazyInitializer().getImplementation();
        }
        return entity;
    }

    private boolean isNew(Object entity) {
        if (entity instanceof DBEntity) {
            DBEntity dbEntity = (DBEntity) entity;
            if (dbEntity.getId() != null && dbEntity.getId() <= 0) {
                dbEntity.setId(null);
            }
            return dbEntity.getId() == null;
        }
        return identifier(entity) == null;
    }

    private Object identifier(Object entity) {
        return em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
    }

    /**
     * Reads the stored values of the loggable fields in a separate persistence context, so that
     * neither pending changes of this transaction nor the managed instance interfere.
     */
    private Map<String, Object> readStoredValues(Class<?> type, Object id) {
        EntityManager reader = em.getEntityManagerFactory().createEntityManager();
        try {
            Object stored = reader.find(type, id);
            return stored == null ? Collections.emptyMap() : loggableValues(stored);
        } finally {
            reader.close();
        }
    }

    /**
     * @return Java field name -> detached copy of the value, for each {@link LoggableField}
     */
    private static Map<String, Object> loggableValues(Object entity) {
        Map<String, Object> values = new HashMap<>();
        for (Field field : loggableFields(entity.getClass())) {
            ReflectionUtils.makeAccessible(field);
            values.put(field.getName(), copy(ReflectionUtils.getField(field, entity)));
        }
        return values;
    }

    private static List<Field> loggableFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        ReflectionUtils.doWithFields(type, fields::add, field -> field.isAnnotationPresent(LoggableField.class));
        return fields;
    }

    private static Object copy(Object value) {
        Hibernate.initialize(value);
        if (value instanceof Map) {
            return new HashMap<>((Map<?, ?>) value);
        }
        if (value instanceof Set) {
            return new HashSet<>((Set<?>) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return value;
    }

    private static List<ChangeLogItem> diff(Loggable loggable, Class<?> type, Map<String, Object> oldValues, Map<String, Object> newValues) {
        FieldDiffCalculator calculator = null;
        if (loggable.diffProcessor() != FieldDiffCalculator.class) {
            try {
                calculator = loggable.diffProcessor().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + loggable.diffProcessor().getName(), e);
            }
        }
        List<ChangeLogItem> items = new ArrayList<>();
        for (Field field : loggableFields(type)) {
            Object oldValue = oldValues.get(field.getName());
            Object newValue = newValues.get(field.getName());
            List<? extends FieldDiff> diffs = calculator == null ? null : calculator.diff(field.getName(), oldValue, newValue);
            if (diffs == null) {
                diffs = Objects.equals(oldValue, newValue) ? Collections.emptyList()
                        : Collections.singletonList(new FieldDiff(text(oldValue), text(newValue)));
            }
            String name = field.getAnnotation(LoggableField.class).name();
            diffs.forEach(d -> items.add(new ChangeLogItem(name, d.getOldValue(), d.getNewValue())));
        }
        return items;
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private void writeLog(Loggable loggable, Class<?> type, Object id, User executor, String kind, List<ChangeLogItem> items) {
        String module = moduleId(type);
        ChangeLogRecord record = new ChangeLogRecord();
        record.setKeyPrefix(module);
        record.setModuleId(module);
        record.setEntityName(loggable.name());
        record.setEntityId(id instanceof Number ? ((Number) id).longValue() : null);
        record.setUser(executor);
        record.setType(kind);
        record.setItems(items);
        em.persist(record);
    }

    /**
     * @return the package segment after "bps.module." ("dms" for bps.module.dms.model...), else "core"
     */
    private static String moduleId(Class<?> type) {
        String prefix = "bps.module.";
        String name = type.getName();
        if (!name.startsWith(prefix)) {
            return "core";
        }
        String rest = name.substring(prefix.length());
        int dot = rest.indexOf('.');
        return dot < 0 ? rest : rest.substring(0, dot);
    }
}
