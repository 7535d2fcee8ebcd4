// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The view of one opened form, and the host's part: it opens forms from their metadata, creates their plug-ins
 * anew for each request and passes the user's actions to them. What the plug-ins ask of the view is kept in the
 * public fields below.
 */
public class FormView implements IFormView, IClientViewProxy {
    
    public final List<String> tips = new ArrayList<>();
    
    public final List<String> errors = new ArrayList<>();
    
    public final List<String> downloads = new ArrayList<>();
    
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    
    /** Client actions: name and parameter. */
    public final List<Object[]> actions = new ArrayList<>();
    
    public final Map<String, Boolean> visible = new HashMap<>();
    
    /** Enabled state per key, and per "key#row" for entry cells. */
    public final Map<String, Boolean> enabled = new HashMap<>();
    
    /** Column properties per "grid.column.property". */
    public final Map<String, Object> columnProperties = new HashMap<>();
    
    private final FormView parentView;
    
    private final FormShowParameter parameter;
    
    private final PageCache pageCache = new PageCache();
    
    private final Map<String, EntryState> entryStates = new HashMap<>();
    
    private final Set<String> listenedKeys = new HashSet<>();
    
    private List<AbstractBillPlugIn> plugIns = new ArrayList<>();
    
    private int depth;
    
    private BillModel model;
    
    /** A plain view, such as the list that opens a template. */
    public FormView() {
        this(null, new FormShowParameter());
    }
    
    private FormView(FormView parentView, FormShowParameter parameter) {
        this.parentView = parentView;
        this.parameter = parameter;
    }
    
    /** Opens a form from this view: new data when pkId is null, else the saved data or a copy of it. */
    public FormView open(FormShowParameter parameter, Object pkId, boolean copy) {
        return new FormView(this, parameter).bind(pkId, copy, null);
    }
    
    /** Opens a form with new data made to import the given values. */
    public FormView importData(FormShowParameter parameter, Map<String, Object> data) {
        return new FormView(this, parameter).bind(null, false, data);
    }
    
    private FormView bind(Object pkId, boolean copy, Map<String, Object> importData) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        DynamicObject data =
            pkId == null ? new DynamicObject(type) : BusinessDataServiceHelper.loadSingle(pkId, type.getName());
        if (copy) {
            data.set("id", 0L);
            data.getDataEntityState().setFromDatabase(false);
        }
        model = new BillModel(data, importData != null, args -> fire(plugIn -> plugIn.propertyChanged(args)));
        startRequest();
        depth++;
        try {
            EventObject e = new EventObject(this);
            model.beginInit();
            for (AbstractBillPlugIn plugIn : plugIns) {
                if (pkId == null) {
                    plugIn.afterCreateNewData(e);
                } else if (copy) {
                    plugIn.afterCopyData(e);
                } else {
                    plugIn.afterLoadData(e);
                }
            }
            if (importData != null) {
                BeforeImportDataEventArgs args = new BeforeImportDataEventArgs(this, importData);
                plugIns.forEach(plugIn -> plugIn.beforeImportData(args));
                applyImportData(importData);
            }
            model.endInit();
            plugIns.forEach(plugIn -> plugIn.afterBindData(e));
        } finally {
            depth--;
        }
        return this;
    }
    
    @SuppressWarnings("unchecked")
    private void applyImportData(Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() instanceof List) {
                for (Map<String, Object> values : (List<Map<String, Object>>)entry.getValue()) {
                    int row = model.createNewEntryRow(entry.getKey());
                    values.forEach((key, value) -> model.setValue(key, value, row));
                }
            } else {
                model.setValue(entry.getKey(), entry.getValue());
            }
        }
    }
    
    private void startRequest() {
        listenedKeys.clear();
        plugIns = new ArrayList<>();
        for (Object name : EntityMetadataCache.readMeta(parameter.getFormId()).getJSONArray("plugins")) {
            AbstractBillPlugIn plugIn = (AbstractBillPlugIn)TypesContainer.createInstance((String)name);
            plugIn.setView(this);
            plugIns.add(plugIn);
        }
        plugIns.forEach(plugIn -> plugIn.registerListener(new EventObject(this)));
    }
    
    /** Runs an event on the plug-ins of the running request, or of a new one when none runs. */
    private void fire(Consumer<AbstractBillPlugIn> event) {
        if (depth++ == 0) {
            startRequest();
        }
        try {
            new ArrayList<>(plugIns).forEach(event);
        } finally {
            depth--;
        }
    }
    
    public void addListeners(String... keys) {
        Collections.addAll(listenedKeys, keys);
    }
    
    /** The user clicks a field; a row >= 0 becomes its entry's current row. */
    public void click(String key, int row) {
        IDataEntityProperty property = model.getProperty(key);
        if (row >= 0) {
            model.setEntryCurrentRowIndex(property.getParent().getName(), row);
        }
        fire(plugIn -> {
            if (listenedKeys.contains(key)) {
                plugIn.click(new EventObject(getControl(key)));
            }
        });
    }
    
    /** The user clicks an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        fire(plugIn -> {
            if (listenedKeys.contains(toolbarKey)) {
                plugIn.beforeItemClick(new BeforeItemClickEvent(getControl(toolbarKey), itemKey));
            }
        });
    }
    
    /** The user selects rows of an entry grid; the last one becomes the current row. */
    public void selectRows(String entryKey, int... rows) {
        getEntryState(entryKey).setSelectedRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[rows.length - 1]);
        }
    }
    
    /** The user closes the last form shown, which returns the data. */
    public void closeForm(Object returnData) {
        CloseCallBack callBack = shownForms.remove(shownForms.size() - 1).getCloseCallBack();
        fire(plugIn -> {
            if (plugIn.getClass() == callBack.getPlugIn().getClass()) {
                plugIn.closedCallBack(new ClosedCallBackEvent(callBack, callBack.getActionId(), returnData));
            }
        });
    }
    
    /** A field posts back its value, such as the info of a file uploaded into an attachment field. */
    public void postBack(String key, Object value) {
        fire(plugIn -> plugIn.beforeFieldPostBack(new BeforeFieldPostBackEvent(getControl(key), value)));
    }
    
    @Override
    public void invokeOperation(String operationKey) {
        boolean saveAndNew = "saveandnew".equals(operationKey);
        FormOperate operate = new FormOperate(saveAndNew ? "save" : operationKey,
            saveAndNew ? Collections.singletonMap("orioperationkey", operationKey) : new HashMap<>());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        try {
            fire(plugIn -> plugIn.beforeDoOperation(before));
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return;
        }
        if (before.isCancel()) {
            return;
        }
        // Only save and the keys that start with moveentry change data in this stub, and every
        // other key just fires the two events, whereas the platform runs the operation that the
        // form's metadata sets up for the key.
        if ("save".equals(operate.getOperateKey())) {
            BusinessDataServiceHelper.save(model.getDataEntity());
        } else if (operationKey.startsWith("moveentry")) {
            EntityType tree = ((MainEntityType)model.getDataEntity().getDataEntityType()).getAllEntities().values()
                .stream().filter(entity -> entity instanceof TreeEntryType).findFirst().get();
            int[] rows = getEntryState(tree.getName()).getSelectedRows();
            if ("moveentryup".equals(operationKey)) {
                model.moveEntryRowsUp(tree.getName(), rows);
            } else {
                model.moveEntryRowsDown(tree.getName(), rows);
            }
        }
        // The result here is always a success, while in the platform the result reports how the
        // operation went and can be a failure.
        OperationResult result = new OperationResult(true);
        fire(plugIn -> plugIn.afterDoOperation(new AfterDoOperationEventArgs(operate, operate.getOperateKey(), result)));
        if ("save".equals(operate.getOperateKey()) && result.isShowMessage()) {
            tips.add("保存成功。");
        }
        if (saveAndNew) {
            bind(null, false, null);
        }
    }
    
    @Override
    public BillModel getModel() {
        return model;
    }
    
    @Override
    public Control getControl(String key) {
        IDataEntityProperty property = model.getProperty(key);
        if (property instanceof EntryProp) {
            return ((EntryProp)property).getItemType() instanceof TreeEntryType ? new TreeEntryGrid(key, this)
                : new EntryGrid(key, this);
        }
        return property instanceof AttachmentProp ? new AttachmentEdit(key) : new Control(key);
    }
    
    @Override
    public FormView getParentView() {
        return parentView;
    }
    
    @Override
    public PageCache getPageCache() {
        return pageCache;
    }
    
    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }
    
    @Override
    public Object getService(Class<?> type) {
        return type == IClientViewProxy.class ? this : null;
    }
    
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }
    
    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }
    
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }
    
    @Override
    public void showForm(FormShowParameter parameter) {
        // The form is only recorded here, for closeForm to close later, unlike the platform, which
        // shows it on the client.
        shownForms.add(parameter);
    }
    
    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }
    
    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }
    
    /** Nothing to send to a client here. */
    @Override
    public void updateView(String key) {
    }
    
    @Override
    public void download(String url) {
        downloads.add(url);
    }
    
    /** Nothing to send to a client here. */
    @Override
    public void sendFormAction(IFormView view) {
    }
    
    @Override
    public void addAction(String action, Object param) {
        actions.add(new Object[] {action, param});
    }
    
    @Override
    public EntryState getEntryState(String entryKey) {
        // The selected rows are only those that selectRows set, and none by default, whereas the
        // platform keeps the rows selected in the client's grid.
        return entryStates.computeIfAbsent(entryKey, key -> new EntryState());
    }
}
