<%@ include file="/WEB-INF/views/common/header.jspf" %>
<c:set var="isNew" value="${empty report.id or copy}"/>
<c:set var="action" value="dms/report/generic/add"/>
<c:if test="${not isNew}"><c:set var="action" value="dms/report/generic/${report.id}/edit"/></c:if>
<h1><spring:message code="dms.report.generic"/><c:if test="${not empty report.id}">: ${fn:escapeXml(report.title)}</c:if></h1>
<p><a href="dms/report/generic/list"><spring:message code="common.back"/></a></p>

<div id="errors" class="error" style="display:none"></div>

<form id="reportForm" action="${action}" method="post" onsubmit="return false">
    <fieldset>
        <legend><spring:message code="dms.report.generic.titles"/></legend>
        <c:forEach items="${['EN', 'DE']}" var="lang">
            <label>${lang} <input type="text" class="title" name="titles[${lang}]" size="40"
                                  value="${fn:escapeXml(report.titles[lang])}"></label>
        </c:forEach>
    </fieldset>

    <fieldset>
        <legend><spring:message code="dms.report.generic.columns"/></legend>
        <ol id="columns">
            <c:forEach items="${report.columnFields}" var="f">
                <li data-id="${f}">${fn:escapeXml(f.translatedName)}</li>
            </c:forEach>
        </ol>
        <select id="columnAdd">
            <c:forEach items="${columnFields}" var="f">
                <option value="${f.field}">${fn:escapeXml(f.translatedName)}</option>
            </c:forEach>
        </select>
        <button type="button" id="columnAddButton"><spring:message code="common.add"/></button>
    </fieldset>

    <fieldset>
        <legend><spring:message code="dms.report.generic.order"/></legend>
        <ol id="orders">
            <c:forEach items="${report.orderFields}" var="o">
                <c:set var="orderLabel" value="${o}"/>
                <c:forEach items="${orderFields}" var="ol"><c:if test="${ol.id == o}"><c:set var="orderLabel" value="${ol.label}"/></c:if></c:forEach>
                <li data-id="${fn:escapeXml(o)}">${fn:escapeXml(orderLabel)}</li>
            </c:forEach>
        </ol>
        <select id="orderAdd">
            <c:forEach items="${orderFields}" var="ol">
                <option value="${fn:escapeXml(ol.id)}">${fn:escapeXml(ol.label)}</option>
            </c:forEach>
        </select>
        <button type="button" id="orderAddButton"><spring:message code="common.add"/></button>
    </fieldset>

    <fieldset>
        <legend><spring:message code="dms.report.generic.conditions"/></legend>
        <div id="groups">
            <c:forEach items="${report.conditions}" var="g">
                <div class="group">
                    <c:forEach items="${g.fieldConditions}" var="fc">
                        <div class="cond" data-field="${fc.field}" data-op="${fc.condition}"
                             data-value="${fn:escapeXml(fc.value)}"
                             title="${fn:escapeXml(fieldConditionValueReader.apply(fc))}"></div>
                    </c:forEach>
                </div>
            </c:forEach>
        </div>
        <button type="button" id="groupAddButton"><spring:message code="dms.report.generic.add_group"/></button>
    </fieldset>

    <p>
        <button type="button" id="previewButton"><spring:message code="dms.report.generic.preview"/></button>
        <button type="button" id="saveButton"><spring:message code="common.save"/></button>
    </p>
</form>

<div id="previewArea"></div>

<%-- Templates the script clones: the condition field, the operations per type and the values per type. --%>
<div id="templates" style="display:none">
    <select class="tpl-field">
        <c:forEach items="${columnFields}" var="f">
            <option value="${f.field}" data-type="${fieldTypeMap[f]}">${fn:escapeXml(f.translatedName)}</option>
        </c:forEach>
    </select>
    <c:forEach items="${typeOperationsMap}" var="e">
        <select class="tpl-ops" data-type="${e.key}">
            <c:forEach items="${e.value}" var="op"><option value="${op.operation}">${fn:escapeXml(op.name)}</option></c:forEach>
        </select>
    </c:forEach>
    <c:set var="emptyOption"><option value=""><spring:message code="dms.report.generic.empty_value"/></option></c:set>
    <select class="tpl-values" data-type="STATUS">${emptyOption}<c:forEach items="${statuses}" var="x"><option value="${x.id}">${fn:escapeXml(x.label)}</option></c:forEach></select>
    <select class="tpl-values" data-type="CATEGORY">${emptyOption}<c:forEach items="${categories}" var="x"><option value="${x.id}">${fn:escapeXml(x.label)}</option></c:forEach></select>
    <select class="tpl-values" data-type="CLASSIFICATION">${emptyOption}<c:forEach items="${classifications}" var="x"><option value="${x.id}">${fn:escapeXml(x.label)}</option></c:forEach></select>
    <select class="tpl-values" data-type="BOOLEAN">${emptyOption}<c:forEach items="${booleans}" var="x"><option value="${x.id}">${fn:escapeXml(x.label)}</option></c:forEach></select>
    <select class="tpl-values" data-type="AUTHOR">${emptyOption}<c:forEach items="${users}" var="x"><option value="${fn:escapeXml(fn:substringBefore(x.id, ':::'))}">${fn:escapeXml(x.label)}</option></c:forEach></select>
    <select class="tpl-values" data-type="TAG" multiple size="4"><c:forEach items="${tags}" var="x"><option value="${x.id}">${fn:escapeXml(x.label)}</option></c:forEach></select>
    <span class="tpl-text" data-date="<spring:message code="dms.report.generic.date_hint"/>"></span>
    <span class="tpl-labels" data-asc="<spring:message code="dms.asc"/>" data-desc="<spring:message code="dms.desc"/>"
          data-remove="<spring:message code="dms.report.generic.remove"/>"
          data-add-condition="<spring:message code="dms.report.generic.add_condition"/>"
          data-failed="<spring:message code="dms.error.report.generate"/>"></span>
</div>

<script>
(function () {
    var allowedOrderFields = ${allowedOrderFields};
    var tpl = document.getElementById('templates');
    var labels = tpl.querySelector('.tpl-labels').dataset;
    var form = document.getElementById('reportForm');

    function el(tag, text) { var e = document.createElement(tag); if (text) e.textContent = text; return e; }
    function button(text, onClick) { var b = el('button', text); b.type = 'button'; b.onclick = onClick; return b; }
    function columnName(id) {
        var o = document.querySelector('#columnAdd option[value="' + id + '"]');
        return o ? o.textContent : id;
    }

    // An ordered list item with a remove button; the item's data-id is what gets posted.
    function decorate(li, onChange) {
        li.appendChild(document.createTextNode(' '));
        li.appendChild(button(labels.remove, function () { li.remove(); onChange(); }));
    }
    function addItem(list, id, text, onChange) {
        var li = el('li', text);
        li.dataset.id = id;
        decorate(li, onChange);
        list.appendChild(li);
        onChange();
    }

    var columns = document.getElementById('columns');
    var orders = document.getElementById('orders');
    var orderAdd = document.getElementById('orderAdd');

    // Order choices: the chosen columns that may be sorted, in both directions, unless already used.
    function refreshOrders() {
        var chosen = Array.prototype.map.call(columns.children, function (li) { return li.dataset.id; });
        Array.prototype.slice.call(orders.children).forEach(function (li) {
            if (chosen.indexOf(li.dataset.id.slice(0, -2)) < 0) li.remove();
        });
        var used = Array.prototype.map.call(orders.children, function (li) { return li.dataset.id.slice(0, -2); });
        orderAdd.innerHTML = '';
        chosen.forEach(function (f) {
            if (allowedOrderFields.indexOf(f) < 0 || used.indexOf(f) >= 0) return;
            [['SA', labels.asc], ['SD', labels.desc]].forEach(function (d) {
                var o = el('option', columnName(f) + ' ' + d[1]);
                o.value = f + d[0];
                orderAdd.appendChild(o);
            });
        });
    }

    Array.prototype.forEach.call(columns.children, function (li) { decorate(li, refreshOrders); });
    Array.prototype.forEach.call(orders.children, function (li) { decorate(li, refreshOrders); });
    refreshOrders();

    document.getElementById('columnAddButton').onclick = function () {
        var s = document.getElementById('columnAdd');
        var exists = Array.prototype.some.call(columns.children, function (li) { return li.dataset.id === s.value; });
        if (s.value && !exists) addItem(columns, s.value, s.options[s.selectedIndex].textContent, refreshOrders);
    };
    document.getElementById('orderAddButton').onclick = function () {
        if (orderAdd.value) addItem(orders, orderAdd.value, orderAdd.options[orderAdd.selectedIndex].textContent, refreshOrders);
    };

    // Conditions: groups are joined by OR, the conditions of one group by AND.
    var groups = document.getElementById('groups');

    function clone(selector) { return tpl.querySelector(selector).cloneNode(true); }

    function valueControl(type, value) {
        var c = tpl.querySelector('.tpl-values[data-type="' + type + '"]');
        if (c) {
            c = c.cloneNode(true);
            var values = type === 'TAG' ? (value || '').split(',') : [value || ''];
            Array.prototype.forEach.call(c.options, function (o) { o.selected = values.indexOf(o.value) >= 0; });
        } else {
            c = el('input');
            c.type = 'text';
            c.value = value || '';
            if (type === 'DATE') c.placeholder = tpl.querySelector('.tpl-text').dataset.date;
        }
        c.className = 'value';
        return c;
    }

    function fillCondition(row, field, op, value) {
        row.innerHTML = '';
        var fieldSelect = clone('.tpl-field');
        fieldSelect.className = 'field';
        if (field) fieldSelect.value = field;
        var type = fieldSelect.options[fieldSelect.selectedIndex].dataset.type;
        var opSelect = clone('.tpl-ops[data-type="' + type + '"]');
        opSelect.className = 'op';
        if (op) opSelect.value = op;
        fieldSelect.onchange = function () { fillCondition(row, fieldSelect.value, null, null); };
        row.appendChild(fieldSelect);
        row.appendChild(opSelect);
        row.appendChild(valueControl(type, value));
        row.appendChild(button(labels.remove, function () { row.remove(); }));
    }

    function decorateGroup(group) {
        var add = button(labels.addCondition, function () {
            var row = el('div');
            row.className = 'cond';
            group.insertBefore(row, add);
            fillCondition(row);
        });
        group.appendChild(add);
        group.appendChild(button(labels.remove, function () { group.remove(); }));
    }

    Array.prototype.forEach.call(groups.querySelectorAll('.group'), function (group) {
        Array.prototype.forEach.call(group.querySelectorAll('.cond'), function (row) {
            fillCondition(row, row.dataset.field, row.dataset.op, row.dataset.value);
        });
        decorateGroup(group);
    });
    document.getElementById('groupAddButton').onclick = function () {
        var group = el('div');
        group.className = 'group';
        groups.appendChild(group);
        decorateGroup(group);
        group.querySelector('button').click();
    };

    function params(submit) {
        var p = new URLSearchParams();
        p.append(submit, 'true');
        Array.prototype.forEach.call(form.querySelectorAll('input.title'), function (i) {
            if (i.value.trim()) p.append(i.name, i.value.trim());
        });
        Array.prototype.forEach.call(columns.children, function (li) { p.append('columnFields', li.dataset.id); });
        Array.prototype.forEach.call(orders.children, function (li) { p.append('orderFields', li.dataset.id); });
        var gi = 0;
        Array.prototype.forEach.call(groups.querySelectorAll('.group'), function (group) {
            var rows = group.querySelectorAll('.cond');
            if (!rows.length) return;
            Array.prototype.forEach.call(rows, function (row, ci) {
                var name = 'conditions[' + gi + '].fieldConditions[' + ci + '].';
                var v = row.querySelector('.value');
                var value = v.multiple
                    ? Array.prototype.filter.call(v.options, function (o) { return o.selected; }).map(function (o) { return o.value; }).join(',')
                    : v.value;
                p.append(name + 'field', row.querySelector('.field').value);
                p.append(name + 'condition', row.querySelector('.op').value);
                p.append(name + 'value', value);
            });
            gi++;
        });
        return p;
    }

    function post(submit) {
        return fetch(new URL(form.getAttribute('action'), document.baseURI), {
            method: 'POST', body: params(submit), credentials: 'same-origin'
        });
    }

    var errors = document.getElementById('errors');
    var previewArea = document.getElementById('previewArea');

    document.getElementById('previewButton').onclick = function () {
        post('preview').then(function (r) {
            if (!r.ok) throw new Error(labels.failed + ' (HTTP ' + r.status + ')');
            return r.text();
        }).then(function (html) { previewArea.innerHTML = html; }, function (e) {
            previewArea.innerHTML = '';
            previewArea.appendChild(el('div', e.message)).className = 'error';
        });
    };

    document.getElementById('saveButton').onclick = function () {
        post('save').then(function (r) { return r.json(); }).then(function (json) {
            if (json.resData && json.resData.id) {
                window.location.href = new URL('dms/report/generic/' + json.resData.id + '/view', document.baseURI);
                return;
            }
            errors.innerHTML = '';
            var ul = errors.appendChild(el('ul'));
            (json.errors || []).forEach(function (e) { ul.appendChild(el('li', e.message)); });
            errors.style.display = '';
        }, function (e) {
            errors.textContent = e.message;
            errors.style.display = '';
        });
    };
})();
</script>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
