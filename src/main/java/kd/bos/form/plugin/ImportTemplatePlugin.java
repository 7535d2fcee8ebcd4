/*
 * Builds and edits an import or export template as a tree entry. The tree has one root row per
 * main entity, a billhead node, entry and sub-entry nodes, and one row per importable or
 * exportable field. On load, saved rows are keyed by "root.field" names, the tree is rebuilt from
 * metadata, and that map restores ids, order and settings. Check boxes cascade to children, to
 * parents and to control fields, and query-entity import templates can move header fields across
 * entities. Page-cache entries and instance maps filled while the tree is built are read later by
 * popups, moves and save checks, so building must come first.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.inte.api.EnabledLang;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 资料引入/更新，查询，引出模版
 */
public class ImportTemplatePlugin extends AbstractBillPlugIn {
    
    private static Log log = LogFactory.getLog(ImportTemplatePlugin.class);
    
    /**
     * Key of the tree entry grid. Each row is either an entity node (isfield false) or a field
     * row, and rows are linked by id and pid. Rows are inserted parent before child, and the check
     * cascades below depend on that order.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";
    
    private static final String IMPORTPROPNAME = "importpropname";
    
    /**
     * Custom parameter that carries the JSON map of field paths to display paths to the
     * description setting form.
     */
    private static final String EXPORTPROPMAP = "exportPropMap";
    
    private static final String FIELD_IMPORTPROP = "importprop";
    
    private static final String EXPORTPROP = "exportprop";
    
    private static final String EXPORTPROPNAME = "exportpropname";
    
    private static final String PLUGIN = "plugin";
    
    private static final String EXPORTFORMATNAME = "exportformatname";
    
    private static final String EXPORTFORMAT = "exportformat";
    
    private static final String TOOLBAR = "advcontoolbarap";
    
    private static final String TOOLBAR_TBMAIN = "tbmain";
    
    private static final String BOS_POPCOMBO = "bos_popcombo";
    
    private static final String BOS_FORMATSELECT = "bos_formatselect";
    
    /**
     * Parameters of the popup pickers: the maximum number of selections, the ComboItems offered
     * and the values already chosen.
     */
    private static final String BOS_POPCOMBO_MAXSELECT = "maxselect";
    
    private static final String BOS_POPCOMBO_ITEMS = "items";
    
    private static final String BOS_POPCOMBO_VALUES = "values";
    
    /**
     * The close-callback ids below route closedCallBack to the handler that applies that popup's
     * result.
     */
    private static final String CALLBACK_SELECTREFPROPS = "selectrefprops";
    
    // 格式选择
    private static final String CALLBACK_SELECTFORMAT = "selectformat";
    
    // 显示名称
    private static final String CALLBACK_DESSETTING = "des_setting";

    /**
     * Values stored in templatetype. IMPT shows the import-only columns and panels; EXPT hides
     * them and shows the export format column instead.
     */
    private static final String TEMPLATETYPE_IMPT = "IMPT";
    
    private static final String TEMPLATETYPE_EXPT = "EXPT";
    
    private static final String BOS_IMPORT = "bos-import";
    
    private static final String FIELD_TEMPLATETYPE = "templatetype";
    
    private static final String FIELD_BIZOBJ = "bizobject";
    
    private static final String FIELD_BIZOBJ_ID = "bizobject_Id";
    
    private static final String FIELD_ENABLEIMPT = "enableimport";
    
    private static final String FIELD_ISIMPORT = "isimport";
    
    private static final String FIELD_ISMUSTINPUT = "ismustinput";
    
    /**
     * id and pid tie tree rows together: a row's pid equals its parent row's id, and root rows
     * have pid 0 or null.
     */
    private static final String FIELD_ID = "id";
    
    private static final String FIELD_PID = "pid";
    
    private static final String FIELD_ENTITYDESCRIPTION = "entitydescription";
    
    private static final String FIELD_SEQ = "seq";
    
    private static final String FIELD_SOURCE_ENTITY = "sourceentity";
    
    // 引入字段所属的单据体编码
    private static final String FIELD_TARGET_ENTITY = "targetentity";
    
    // 跨单据源实体名称
    private static final String FIELD_SOURCE_NAME = "sourcename";
    
    private static final String FIELD_ENTITYNAME = "entityname";
    
    private static final String FIELD_ENTITYNUMBER = "entitynumber";
    
    /**
     * isfield is false for entity node rows, whose check changes cascade to their children, and
     * true for field rows.
     */
    private static final String FIELD_ISFIELD = "isfield";
    
    private static final String FIELD_ISBASEDATA = "isbasedata";
    
    private static final String FIELD_ISDATE = "isdate";
    
    /**
     * Holds the key of the field that a flex or item-class field depends on; checking the
     * dependent row also checks the row with that key.
     */
    private static final String FIELD_CONTROLFIELD = "controlfield";
    
    private static final String FIELD_COLWIDTH = "colwidth";
    
    private static final String PANEL_ATTACHMENT = "flexpanelap";
    
    private static final String PANEL_PARAM = "parampanel";
    
    private static final String BTN_DOWNLOAD = "btndownload";
    
    private static final String BTN_MOVEUP = "advconbaritemap";
    
    private static final String BTN_MOVEDOWN = "advconbaritemap1";
    
    /**
     * Toolbar item keys handled in beforeItemClick. The two operation keys below run ordinary
     * moves, and afterDoOperation reapplies row styles after them.
     */
    private static final String BTN_MOVE_UP = "moveup";
    
    private static final String BTN_MOVE_DOWN = "movedown";
    
    private static final String OPERATION_MOVE_UP = "moveentryup";
    
    private static final String OPERATION_MOVE_DOWN = "moveentrydown";
    
    // 单据头的根实体编码
    private static final String BILL_HEAD = "billhead";
    
    private static final String PARAM_BINDENTITYID = "bindEntityId";
    
    private static final String PARAM_CUSTOMTEMPLATE = "customTemplate";
    
    /**
     * Parent page-cache key. It carries the business object number from a saveandnew to the next
     * new bill, where afterCreateNewData reads it and removes it.
     */
    private static final String SAVE_AND_NEW_BIZOBJECT = "saveAndNewBizObject";
    
    private static final String BOS_MULTILANG_DES_SETTING = "bos_multilang_des_setting";
    
    private static final String SIMPLEFIELD = "simpleField";
    
    private static final String ISMULILANGTEXT = "isMuliLangText";
    
    /**
     * Resource strings are loaded once per plugin instance from the bos-import project. The import
     * and export labels double as the isimport column header.
     */
    private final String RES_TEMPLATE_PREFIX =
        ResManager.loadKDString("数据模板_", "ImportTemplatePlugin_0", BOS_IMPORT, new Object[0]);
    
    private final String RES_IF_IMPORT = ResManager.loadKDString("是否引入", "ImportTemplatePlugin_1", BOS_IMPORT, new Object[0]);
    
    private final String RES_IF_EXPORT = ResManager.loadKDString("是否引出", "ImportTemplatePlugin_2", BOS_IMPORT, new Object[0]);
    
    private final String RES_BILLHEAD_NAME =
        ResManager.loadKDString("单据头", "ImportTemplatePlugin_3", BOS_IMPORT, new Object[0]);
    
    private final String RES_ID_NAME =
        ResManager.loadKDString("内码", "ImportTemplatePlugin_4", BOS_IMPORT, new Object[0]);
    
    private final String RES_SELECT_PROPS =
        ResManager.loadKDString("选择属性", "ImportTemplatePlugin_5", BOS_IMPORT, new Object[0]);
    
    private final String RES_SAVE_TEMPLATE =
        ResManager.loadKDString("请保存模板后下载", "ImportTemplatePlugin_6", BOS_IMPORT, new Object[0]);
    
    private final String RES_BIZOBJ_NOT_FOUND =
        ResManager.loadKDString("找不到业务对象的编码", "ImportTemplatePlugin_7", BOS_IMPORT, new Object[0]);
    
    // 日期范围控件的日期区间缓存
    private Map<String, String> dateRangeMap = new HashMap<>(16);
    
    // 插入前移属性，需要按一定顺序移动，跨单据需要定位原实体,这里只缓存操作过的跨单据属性
    private final Map<String, Map<String, IDataEntityProperty>> acrossPropMap = new HashMap<>(16);
    
    private static final String FIELD_NUMBER = "number";
    
    // 存储之前删除的属性
    private Map<String, IDataEntityProperty> newPropMap = new HashMap<>();
    
    // 存放实体编码
    private Set<String> entryCollection = new HashSet<>();
    
    /**
     * Keys of the sub-entry entities seen while the tree is built. The set is cached in its
     * toString form for the move checks.
     */
    private Set<String> subEntryCollection = new HashSet<>();
    
    /**
     * Runs before each operation. For saveandnew it remembers the chosen business object for the
     * next bill. For save it cancels the operation when no header field is enabled, or when a
     * sub-entry has an enabled field while its parent entry has none.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate)args.getSource();
        // orioperationkey holds the original operation behind this save. The number stored here is
        // restored on the new bill by afterCreateNewData.
        if ("saveandnew".equals(formOp.getOption().getVariables().get("orioperationkey"))) {
            String bizObject = (String)((DynamicObject)getModel().getValue(FIELD_BIZOBJ)).get(FIELD_NUMBER);
            getView().getParentView().getPageCache().put(SAVE_AND_NEW_BIZOBJECT, bizObject);
        }
        String operateKey = formOp.getOperateKey();
        if ("save".equals(operateKey)) {
            IDataModel model = getModel();
            String bizObjectId = (String)model.getValue(FIELD_BIZOBJ_ID);
            // Tree rows are validated against the business object's metadata, so the keys in
            // entitynumber are resolved through this type.
            EntityType entityType = EntityMetadataCache.getDataEntityType(bizObjectId);
            DataEntityPropertyCollection properties = entityType.getProperties();
            boolean isImport = TEMPLATETYPE_IMPT.equals(model.getValue(FIELD_TEMPLATETYPE));
            // 用于判断单据头的【导入】、【导出】属性是否有选中
            DynamicObjectCollection collection = model.getEntryEntity(TREEENTRYENTITY);
            boolean hasHeadPropExport = false;
            boolean hasSubEntryButNoParent = false;
            // 子单据体开启了字段，但父单据体未开启任何字段时，记录该父单据体
            String needEnableField = null;
            // 业务实体和父实体组合的集合
            Map<String, Boolean> entryFieldEnableMap = new HashMap<>();
            // 存放子单据体和父单据体的集合
            Map<String, String> subEntrysParentEnableMap = new HashMap<>();
            for (DynamicObject obj : collection) {
                Boolean isEnable = obj.getBoolean(FIELD_ISIMPORT);
                String entitynumber = obj.getString(FIELD_ENTITYNUMBER);
                // properties.get sees only the direct properties (header fields and entry
                // properties), while findProperty also finds fields nested in entries. The tests
                // below use each lookup for a different purpose.
                IDataEntityProperty iDataEntityProperty = properties.get(entitynumber);
                IDataEntityProperty foundProperty = entityType.findProperty(entitynumber);
                // 有任何单据头开启字段的操作,可以通过
                if (isEnable && iDataEntityProperty != null && !(iDataEntityProperty instanceof EntryProp)) {
                    hasHeadPropExport = true;
                }
                // An entry node row stores its own flag first. Its field rows come after it, so
                // any enabled field below it then sets the entry to true.
                if (iDataEntityProperty instanceof EntryProp) {
                    // 单据体
                    entryFieldEnableMap.put(iDataEntityProperty.getName(), isEnable);
                }
                // 普通单据体下的字段开启时，记录该单据体已开启
                if (isEnable && !(foundProperty instanceof SubEntryProp) && foundProperty != null
                    && foundProperty.getParent() instanceof EntryType) {
                    // Example: an enabled field of entry entryA marks entryA as enabled even when
                    // the entryA node row itself is unticked.
                    String entryName = foundProperty.getParent().getName();
                    entryFieldEnableMap.put(entryName, true);
                }
                // 判断子单据体和父单据体存在关系的组合
                if (isEnable && foundProperty != null
                    && foundProperty.getParent() instanceof SubEntryType) {
                    // 子实体
                    IDataEntityType subEntry = foundProperty.getParent();
                    // 父实体
                    IDataEntityType parentEntry = subEntry.getParent();
                    // Maps each sub-entry that has an enabled field to its parent entry. Only the
                    // parents (the map values) are checked below.
                    subEntrysParentEnableMap.put(subEntry.getName(), parentEntry.getName());
                }
            }
            // 单据头必须至少开启一个字段
            if (!hasHeadPropExport) {
                // The message names the flag that the column currently means: import for IMPT
                // templates, export otherwise.
                String msg = String
                    .format(ResManager.loadKDString("单据头必须至少开启一个字段的“%s”属性。", "ImportTemplatePlugin_8", BOS_IMPORT,
                        new Object[0]),
                        isImport ? RES_IF_IMPORT : RES_IF_EXPORT);
                // The save is cancelled here, but the sub-entry check below still runs and may
                // replace the cancel message.
                args.setCancel(true);
                args.setCancelMessage(msg);
                getView().showErrorNotification(msg);
            }
            // 子单据体开启了字段，父单据体也必须开启字段，否则提示
            for (String parentEntry : subEntrysParentEnableMap.values()) {
                // A parent entry that is absent from the map had no row in the tree. This is
                // raised as a business exception that asks the user to reopen the template.
                Boolean isParentEnabled = entryFieldEnableMap.get(parentEntry);
                if (isParentEnabled == null) {
                    throw new KDBizException(
                        ResManager.loadKDString("模版中未检索到子单据体的父标识, 请重新打开模版再进行尝试",
                            "ImportTemplatePlugin_9", BOS_IMPORT, new Object[0]));
                }
                // Stops at the first parent entry whose flag is false. Example: a sub-entry field
                // is enabled under entryA, whose node and fields are all off, so needEnableField
                // becomes entryA.
                if (!isParentEnabled) {
                    hasSubEntryButNoParent = true;
                    needEnableField = parentEntry;
                    break;
                }
            }
            if (hasSubEntryButNoParent) {
                // The parent entry's display name and key fill the first two placeholders, and the
                // flag label fills the third.
                String msg = String.format(
                    ResManager.loadKDString(
                        "单据体“%1$s(%2$s)”下存在子单据体开启了某字段的属性，则父单据体必须至少开启一个字段的“%3$s”属性。",
                        "ImportTemplatePlugin_10", BOS_IMPORT, new Object[0]),
                    properties.get(needEnableField).getDisplayName(), needEnableField,
                    isImport ? RES_IF_IMPORT : RES_IF_EXPORT);
                args.setCancel(true);
                args.setCancelMessage(msg);
                getView().showErrorNotification(msg);
            }
        }
    }
    
    @Override
    public void registerListener(EventObject e) {
        // Click listeners cover the description, export property, plugin and export format cells.
        // Item listeners cover both toolbars, so beforeItemClick receives the download and move
        // buttons.
        super.registerListener(e);
        // 设置界面字段点击事件监听
        addClickListeners(FIELD_ENTITYDESCRIPTION);
        addClickListeners(EXPORTPROPNAME, PLUGIN);
        addClickListeners(EXPORTFORMATNAME);
        addItemClickListeners(TOOLBAR);
        addItemClickListeners(TOOLBAR_TBMAIN);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        // The new button is shown only for a template that was loaded from the database.
        super.afterBindData(e);
        boolean isFromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        getView().setVisible(isFromDatabase, new String[] {"bar_new"});
    }
    
    @Override
    public void click(EventObject evt) {
        // Only clicks on controls are handled. Each key opens a modal form whose result comes back
        // through closedCallBack.
        if (!(evt.getSource() instanceof Control)) {
            return;
        }
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (EXPORTPROPNAME.equals(key)) {
            // 选择引出属性
            showSelectExportPropForm();
        } else if (EXPORTFORMATNAME.equals(key)) {
            // 选择引出格式
            showSelectExportFormatForm();
        } else if (FIELD_ENTITYDESCRIPTION.equals(key)) {
            // 显示名称
            showSelectDesSettingForm();
        } else if (PLUGIN.equals(key)) {
            showPlugin();
        }
    }
    
    private void showSelectDesSettingForm() {
        // Opens the multi-language description form for the current tree row. It passes the
        // current description, whether the row counts as a plain field, and the path-to-name map
        // built by getExportPropMap.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(BOS_MULTILANG_DES_SETTING);
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
        String desValue = String.valueOf(getModel().getValue(FIELD_ENTITYDESCRIPTION, entryCurrentRowIndex));
        boolean isbasedata = (Boolean)getModel().getValue(FIELD_ISBASEDATA, entryCurrentRowIndex);
        Object importPropNumberValue = getModel().getValue(FIELD_IMPORTPROP, entryCurrentRowIndex);
        String importPropNumber = importPropNumberValue == null ? "" : String.valueOf(importPropNumberValue);
        String importPropName = importPropNumber;
        String exportPropNumber = String.valueOf(getModel().getValue(EXPORTPROP, entryCurrentRowIndex));
        String exportPropName = String.valueOf(getModel().getValue(EXPORTPROPNAME, entryCurrentRowIndex));
        // simpleField is true only when all four strings concatenate to blank. importPropName
        // starts as the number; getExportPropMap later turns it into combo captions.
        boolean simpleField = StringUtils.isBlank(importPropNumber + importPropName + exportPropNumber + exportPropName);
        boolean isMuliLangText = isMuliLangText(entryCurrentRowIndex);
        // A base-data row with no reference properties falls back to number and name, so the form
        // still gets sub-paths.
        if (simpleField && isbasedata) {
            simpleField = false;
            exportPropNumber = "number,name";
            exportPropName = ResManager.loadKDString("编码,名称", "ImportTemplatePlugin_35", BOS_IMPORT, new Object[0]);
        }
        Map<String, String> exportPropMap = getExportPropMap(importPropNumber, importPropName, exportPropNumber,
            exportPropName, entryCurrentRowIndex, simpleField, isMuliLangText);
        // A multi-language text field is never sent as simple, because its map lists languages
        // rather than the field itself.
        showParameter.setCustomParam(SIMPLEFIELD, simpleField && !isMuliLangText);
        showParameter.setCustomParam(FIELD_ENTITYDESCRIPTION, desValue);
        showParameter.setCustomParam(EXPORTPROPMAP, SerializationUtils.toJsonString(exportPropMap));
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_DESSETTING));
        getView().showForm(showParameter);
    }
    
    /**
     * Resolves the row's entitynumber against the business object's type. Any exception is logged
     * and treated as not multi-language text.
     */
    private boolean isMuliLangText(int entryCurrentRowIndex) {
        try {
            MainEntityType dataEntityType =
                EntityMetadataCache.getDataEntityType((String)getModel().getValue(FIELD_BIZOBJ_ID));
            String entityNum = (String)getModel().getEntryRowEntity(TREEENTRYENTITY, entryCurrentRowIndex)
                .get(FIELD_ENTITYNUMBER);
            IDataEntityProperty dataEntityProperty = dataEntityType.getProperty(entityNum);
            return dataEntityProperty instanceof MuliLangTextProp;
        } catch (Exception e) {
            log.error("get entryCurrentRow dataentityType error : " + e);
            return false;
        }
    }
    
    /**
     * 显示选择引出属性界面
     */
    private void showSelectExportPropForm() {
        // Opens the reference property picker for a base-data row. The options come from the page
        // cache that cacheRefProps fills under the row's field name. When nothing is cached, the
        // method returns without showing a form.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(RES_SELECT_PROPS);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(BOS_POPCOMBO);
        // The picker allows up to 20 selections.
        showParameter.setCustomParam(BOS_POPCOMBO_MAXSELECT, 20);
        // 当前选中行实体属性名称
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
        String propName = getFieldNumber(entryCurrentRowIndex);
        List<ComboItem> comboItems = getRefProps(propName);
        if (comboItems == null) {
            return;
        }
        showParameter.setCustomParam(BOS_POPCOMBO_ITEMS, comboItems);
        // The comma-separated exportprop values already stored are passed as the preselected
        // values.
        String valStr = (String)getModel().getValue(EXPORTPROP);
        if (StringUtils.isNotBlank(valStr)) {
            showParameter.setCustomParam(BOS_POPCOMBO_VALUES, Arrays.asList(valStr.split(",")));
        }
        String templatetype = (String)getModel().getValue(FIELD_TEMPLATETYPE);
        showParameter.setCustomParam(FIELD_TEMPLATETYPE, templatetype);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SELECTREFPROPS));
        getView().showForm(showParameter);
    }
    
    /**
     * 显示选择引出格式界面
     */
    private void showSelectExportFormatForm() {
        // Follows the same flow as the property picker. The options come from the exportformats_
        // cache filled by cacheDateEptFormat, and the result returns under CALLBACK_SELECTFORMAT.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("选择格式", "ImportTemplatePlugin_36", BOS_IMPORT, new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(BOS_FORMATSELECT);
        showParameter.setCustomParam(BOS_POPCOMBO_MAXSELECT, 20);
        // 当前选中行实体属性名称
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
        String propName = getFieldNumber(entryCurrentRowIndex);
        List<ComboItem> formatItems = getExportFormats(propName);
        if (formatItems == null) {
            return;
        }
        showParameter.setCustomParam(BOS_POPCOMBO_ITEMS, formatItems);
        String valStr = (String)getModel().getValue(EXPORTFORMAT);
        if (StringUtils.isNotBlank(valStr)) {
            showParameter.setCustomParam(BOS_POPCOMBO_VALUES, Arrays.asList(valStr.split(",")));
        }
        String templatetype = (String)getModel().getValue(FIELD_TEMPLATETYPE);
        showParameter.setCustomParam(FIELD_TEMPLATETYPE, templatetype);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SELECTFORMAT));
        getView().showForm(showParameter);
    }
    
    /**
     * Builds an ordered map from field paths to display paths for the description form.
     * Multi-language text gets one entry per enabled language, and a simple field gets only
     * itself. Otherwise the import property and the export properties are each joined under the
     * field key.
     */
    private Map<String, String> getExportPropMap(String importPropNumber, String importPropName,
        String exportPropNumber, String exportPropName, int entryCurrentRowIndex, boolean simpleField,
        boolean isMuliLangText) {
        // 当前所在行的实体编码
        Map<String, String> exportPropMap = new LinkedHashMap<>();
        String fieldNumber = (String)getModel().getValue(FIELD_ENTITYNUMBER, entryCurrentRowIndex);
        String fieldName = (String)getModel().getValue(FIELD_ENTITYNAME, entryCurrentRowIndex);
        // Strips the must-input marker '*' that buildFldTreeNode appends to the display name.
        fieldName = fieldName.replace("*", "");
        if (isMuliLangText) {
            List<EnabledLang> enabledLang = InteServiceHelper.getMultiLangEnabledLang();
            for (EnabledLang lang : enabledLang) {
                exportPropMap.put(lang.getNumber(), lang.getName());
            }
            return exportPropMap;
        }
        if (simpleField) {
            exportPropMap.put(fieldNumber, fieldName);
            return exportPropMap;
        }
        // The importprop column is a combo; its items translate the stored values into localized
        // captions.
        ComboProp comboProp = (ComboProp)getModel().getEntryEntity(TREEENTRYENTITY).getDynamicObjectType()
            .getProperty(FIELD_IMPORTPROP);
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        StringBuilder importPropNameBuilder = new StringBuilder();
        for (ValueMapItem comboItem : comboItems) {
            // This is a substring test. Every combo item whose value occurs inside importPropName
            // adds its caption, in combo-item order.
            if (importPropName.contains(comboItem.getValue())) {
                importPropNameBuilder.append(",").append(comboItem.getName().getLocaleValue());
            }
        }
        if (importPropNameBuilder.length() > 0) {
            importPropName = importPropNameBuilder.substring(1);
        }
        // Example: field material is named Material*, importprop is number (caption Code), and
        // exportprop is name,number with names Name,Code. The keys are material.number,
        // material.name and material.number. The repeated key keeps its first position and takes
        // its last value, Material.Code.
        String exportPropNumberString = importPropNumber + "," + exportPropNumber;
        String exportPropNameString = importPropName + "," + exportPropName;
        // Splitting with limit -1 keeps empty pieces, so numbers and names stay aligned by index.
        // Blank numbers are skipped below.
        String[] exportPropNumberArray = exportPropNumberString.split(",", -1);
        String[] exportPropNameArray = exportPropNameString.split(",", -1);
        for (int i = 0; i < exportPropNumberArray.length; i++) {
            if (!StringUtils.isBlank(fieldNumber) && !StringUtils.isBlank(exportPropNumberArray[i])) {
                String propNumber = fieldNumber + "." + exportPropNumberArray[i];
                String propName = fieldName + "." + exportPropNameArray[i];
                exportPropMap.put(propNumber, propName);
            }
        }
        return exportPropMap;
    }
    
    /**
     * The plugin cell stores a JSON list of plugin maps. The ide_plugins form edits it, and
     * closedCallBack writes the result back.
     */
    private void showPlugin() {
        Object value = this.getModel().getValue(PLUGIN);
        // 获取当前单据标识，条件过滤.入参是当前单据标识，指定只显示当前单据的插件
        String formId = this.getView().getFormShowParameter().getFormId();
        List<?> plugins = getPluginsArray(value);
        FormShowParameter formShowParameter = buildShowParams(formId, plugins, new CloseCallBack(this, PLUGIN));
        this.getView().showForm(formShowParameter);
    }
    
    /**
     * Returns an empty list for null or empty text; otherwise parses the JSON into a list of maps.
     */
    private List<?> getPluginsArray(Object val) {
        List<?> plugins = new ArrayList<>();
        if (val != null && StringUtils.isNotEmpty(val.toString())) {
            plugins = SerializationUtils.fromJsonStringToList(val.toString(), Map.class);
        }
        return plugins;
    }
    
    /**
     * Opens ide_plugins as a modal form with the current plugin list and this form's id as custom
     * parameters.
     */
    private FormShowParameter buildShowParams(String formId, List<?> plugins, CloseCallBack callback) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("ide_plugins");
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCustomParam("value", plugins);
        showParam.setCustomParam("formId", formId);
        showParam.setCloseCallBack(callback);
        return showParam;
    }
    
    /**
     * Reads the reference options cached by cacheRefProps. The key uses only the field name, so
     * fields with the same name in different entities share one entry, and the one written last is
     * read.
     */
    private List<ComboItem> getRefProps(String propName) {
        String refpropStr = getPageCache().get("refprops_" + propName);
        if (refpropStr == null) {
            return null;
        }
        return SerializationUtils.fromJsonStringToList(refpropStr, ComboItem.class);
    }
    
    /**
     * Reads the export format options cached by cacheDateEptFormat. The method returns null when
     * nothing was cached under this name.
     */
    private List<ComboItem> getExportFormats(String propName) {
        String exportformatStr = getPageCache().get("exportformats_" + propName);
        if (exportformatStr == null) {
            return null;
        }
        return SerializationUtils.fromJsonStringToList(exportformatStr, ComboItem.class);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each popup result is written to the tree's current row. A null return value leaves the
        // row unchanged.
        String actionId = closedCallBackEvent.getActionId();
        if (CALLBACK_DESSETTING.equals(actionId)) {
            String resultDes = (String)closedCallBackEvent.getReturnData();
            if (resultDes != null) {
                // 设置属性值.按当前所在行写值,这里直接赋值不需要用行号进行赋值，因为上面单元格编辑之后马上触发closeCallback，此时所在行的值不会变
                getModel().setValue(FIELD_ENTITYDESCRIPTION, resultDes,
                    getModel().getEntryCurrentRowIndex(TREEENTRYENTITY));
            }
        } else if (CALLBACK_SELECTREFPROPS.equals(actionId)) {
            List<String> retdata = (List<String>)closedCallBackEvent.getReturnData();
            if (retdata != null) {
                IDataModel model = getModel();
                // 设置属性值.按当前所在行写值,这里直接赋值不需要用行号进行赋值，因为上面单元格编辑之后马上触发closeCallback，此时所在行的值不会变
                setExportProps(model, retdata, model.getEntryCurrentRowIndex(TREEENTRYENTITY));
            }
        } else if (CALLBACK_SELECTFORMAT.equals(actionId)) {
            List<String> retdata = (List<String>)closedCallBackEvent.getReturnData();
            if (retdata != null) {
                IDataModel model = getModel();
                // 设置属性值.按当前所在行写值,这里直接赋值不需要用行号进行赋值，因为上面单元格编辑之后马上触发closeCallback，此时所在行的值不会变
                setExportFormat(model, retdata, model.getEntryCurrentRowIndex(TREEENTRYENTITY));
            }
        } else if (PLUGIN.equals(actionId)) {
            // An empty plugin list is stored as an empty string rather than as an empty JSON
            // array.
            Map<String, Object> value = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (null != value && value.get("value") != null && value.get("value") instanceof List) {
                List<Map<String, Object>> plugins = (List<Map<String, Object>>)value.get("value");
                String pluginString = "";
                if (!plugins.isEmpty()) {
                    pluginString = SerializationUtils.toJsonString(plugins);
                }
                this.getModel().setValue(PLUGIN, pluginString);
            }
        }
    }
    
    /**
     * 设置引用属性
     * 
     * @param model
     * @param exportprops
     * @param row
     */
    private void setExportProps(IDataModel model, List<String> exportprops, int row) {
        // Writes the chosen reference property keys to exportprop and their captions to
        // exportpropname. Captions follow the order of the cached options, not the order of
        // selection, and an option without a caption uses its key. A null list clears exportprop
        // and leaves the name empty.
        List<String> captions = new ArrayList<String>();
        if (exportprops != null && !exportprops.isEmpty()) {
            String propName = getFieldNumber(row);
            // The cached options are looked up by the row's entitynumber, the same name
            // cacheRefProps used as its key.
            for (ComboItem item : getRefProps(propName)) {
                if (exportprops.contains(item.getValue())) {
                    LocaleString disp = item.getCaption();
                    captions.add(StringUtils.isNotBlank(disp) ? disp.toString() : item.getValue());
                }
            }
        }
        model.setValue(EXPORTPROP, exportprops == null ? null : String.join(",", exportprops), row);
        model.setValue(EXPORTPROPNAME, String.join(",", captions), row);
    }
    
    /**
     * 设置引用格式
     * 
     * @param model
     * @param exportformat
     * @param row
     */
    private void setExportFormat(IDataModel model, List<String> exportformat, int row) {
        // Works like setExportProps, but for date export formats. When none of the chosen values
        // match a cached option, the raw values become the captions, so the name cell is still
        // filled.
        List<String> captions = new ArrayList<String>();
        if (exportformat != null && !exportformat.isEmpty()) {
            String propName = getFieldNumber(row);
            for (ComboItem item : getExportFormats(propName)) {
                if (exportformat.contains(item.getValue())) {
                    LocaleString disp = item.getCaption();
                    captions.add(StringUtils.isNotBlank(disp) ? disp.toString() : item.getValue());
                }
            }
            if (captions.isEmpty()) {
                for (String format : exportformat) {
                    captions.add(format);
                }
            }
        }
        model.setValue(EXPORTFORMAT, exportformat == null ? null : String.join(",", exportformat), row);
        model.setValue(EXPORTFORMATNAME, String.join(",", captions), row);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // Bills created by a data import are skipped, because their rows come from the import
        // file.
        IDataModel model = getModel();
        if (((IBillModel)model).isFromImport()) {
            return;
        }
        // 刚保存并新增过，直接延续上一张的编码标识。这样能快速创建、修改上一张单的属性
        String bizObject = getView().getParentView().getPageCache().get(SAVE_AND_NEW_BIZOBJECT);
        // This value is present only right after a saveandnew. It is removed once used, so a later
        // plain new starts without a business object.
        if (StringUtils.isNotBlank(bizObject)) {
            model.setValue(FIELD_BIZOBJ, bizObject);
            getView().getParentView().getPageCache().remove(SAVE_AND_NEW_BIZOBJECT);
            // 在此触发根据单据标识构建树结构,用于保存并新增时自动加载树形结构
            buildAndRestoreFieldTree(model);
        }
        // Client proxy that handleControlField uses to push the changed cells to the client.
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // 根据页面传入的参数设置模板类型
        String templateType = (String)this.getView().getFormShowParameter().getCustomParam(FIELD_TEMPLATETYPE);
        // A templatetype custom parameter from the caller overrides the bill's default type.
        if (StringUtils.isNotBlank(templateType)) {
            this.getModel().setValue(FIELD_TEMPLATETYPE, templateType);
        }
        EntryGrid grid = (EntryGrid)this.getControl(TREEENTRYENTITY);
        // 默认是引入
        boolean isImport = TEMPLATETYPE_IMPT.equals(model.getValue(FIELD_TEMPLATETYPE));
        // The isimport column header follows the template type.
        grid.setColumnProperty(FIELD_ISIMPORT, "header", new LocaleString(isImport ? RES_IF_IMPORT : RES_IF_EXPORT));
        // For IMPT, the import-only columns, attachment panel, download button and parameter panel
        // are shown; otherwise only the export format column is shown.
        getView().setVisible(isImport,
            new String[] {FIELD_ISMUSTINPUT, PANEL_ATTACHMENT, BTN_DOWNLOAD, FIELD_IMPORTPROP, PANEL_PARAM});
        getView().setVisible(!isImport, new String[] {EXPORTFORMATNAME});
        // 如果当前为保存并新增且模板承载主体为空，则隐藏跨单据列信息
        if (StringUtils.isBlank(bizObject) && StringUtils.isBlank(getModel().getValue(FIELD_BIZOBJ))) {
            // With no business object yet, the cross-entity source column has nothing to show, so
            // it is hidden.
            getView().setVisible(Boolean.FALSE, new String[]{FIELD_SOURCE_NAME});
        }
        setExportPropNameTips(isImport);
        // The users field starts hidden; hideUsersIfNotSpecScope shows it later when applyscope is
        // 1.
        getView().setVisible(Boolean.FALSE, new String[] {"users"});
        String entityId = (String)getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID);
        // bindEntityId opens the template already bound to a business object. enableimport is
        // copied as '1' or '0', and the object field is locked unless customTemplate is true. A
        // fresh tree is then built with no saved data.
        if (StringUtils.isNotBlank(entityId)) {
            model.setValue(FIELD_BIZOBJ, entityId);
            DynamicObject bizobject = (DynamicObject)model.getValue(FIELD_BIZOBJ);
            boolean enableimport = (boolean)bizobject.get(FIELD_ENABLEIMPT);
            if (enableimport) {
                model.setValue(FIELD_ENABLEIMPT, "1");
            } else {
                model.setValue(FIELD_ENABLEIMPT, "0");
            }
            if (!Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(PARAM_CUSTOMTEMPLATE))) {
                getView().setEnable(Boolean.FALSE, new String[] {FIELD_BIZOBJ});
            }
            // Builds the bill number from the entity and template type. Example: demo_bill with
            // IMPT gives demo_bill_IMPT.
            setDefaultNumber(entityId);
            buildBillTreeFieldsExt(model, entityId, null);
            resetCustomStyles(model, null, null, isImport);
            // 必录字段同步其控制字段的必录和引入
            DynamicObjectCollection dynamicObjectCollection =
                model.getDataEntity().getDynamicObjectCollection(TREEENTRYENTITY);
            // For each row whose field is must-input and depends on a control field, the control
            // field's row is ticked for both must-input and import.
            for (int row = 0; row < dynamicObjectCollection.size(); row++) {
                String controlfield = (String)model.getValue(FIELD_CONTROLFIELD, row);
                Boolean isMustInput = (Boolean)dynamicObjectCollection.get(row).get(FIELD_ISMUSTINPUT);
                if (isMustInput && StringUtils.isNotBlank(controlfield)) {
                    handleControlField(model, proxy, controlfield, FIELD_ISMUSTINPUT, true);
                    handleControlField(model, proxy, controlfield, FIELD_ISIMPORT, true);
                }
            }
        }
    }
    
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 引出属性有值时，标记引出属性名称
        Map<String, Object> data = e.getSourceData();
        // Before template rows are imported, every row that has an exportprop gets a fixed marker
        // string in exportpropname. Nothing else in the source data is changed.
        List<Map<String, Object>> arr = (List<Map<String, Object>>)data.get(TREEENTRYENTITY);
        if (CollectionUtils.isEmpty(arr)) {
            return;
        }
        for (Map<String, Object> row : arr) {
            if (StringUtils.isNotBlank(row.get(EXPORTPROP))) {
                row.put(EXPORTPROPNAME, "stopruleclearexportpropforimport");
            }
        }
    }
    
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Only the first file in the posted list is examined, and posts that flag a deletion are
        // ignored.
        if (e.getSource() instanceof AttachmentEdit) {
            LinkedHashMap attachmentInfo = (LinkedHashMap)((ArrayList)e.getValue()).get(0);
            if (!(attachmentInfo.get("delete") != null && (Boolean)attachmentInfo.get("delete"))) {
                resolveExcel(attachmentInfo);
            }
        }
    }
    
    /**
     * Reads the uploaded workbook from the temp cache and rewrites every sheet with
     * excelSecurityVerification. It then saves the result as a new temp file and points the
     * attachment's url at it.
     */
    private void resolveExcel(LinkedHashMap attachmentInfo) {
        String url = (String)attachmentInfo.get("url");
        String fileName = (String)attachmentInfo.get("name");
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream newInputStream = null;
        try {
            inputStream = tempFileCache.getInputStream(url);
            // XSSFWorkbook reads only OOXML workbooks. Any other file fails here and is reported
            // through the catch block below.
            XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                XSSFSheet sheet = workbook.getSheetAt(i);
                excelSecurityVerification(sheet);
            }
            workbook.write(outputStream);
            newInputStream = new ByteArrayInputStream(outputStream.toByteArray());
            // 7200 is the lifetime passed to saveAsUrl for the rewritten file.
            int timeout = 7200;
            String newUrl = tempFileCache.saveAsUrl(fileName, newInputStream, timeout);
            // Keeps the original URL path and takes only the query string of the new URL. Example:
            // a/f?x=1 and b/g?y=2 give a/f?y=2.
            newUrl = url.split("\\?")[0] + "?" + newUrl.split("\\?")[1];
            attachmentInfo.put("url", newUrl);
        } catch (Exception e) {
            // Any failure is logged in full, and the user gets a generic message asking for a
            // re-upload.
            log.error(e.getMessage(), e);
            throw new KDBizException(
                ResManager.loadKDString("文件解析失败，请检查文件后重新上传。", "ImportTemplatePlugin_28", BOS_IMPORT, new Object[0]));
        } finally {
            // All three streams are closed quietly on both success and failure.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(newInputStream);
        }
    }
    
    // 将可能被当作公式执行的单元格内容改为文本
    private void excelSecurityVerification(XSSFSheet sheet) {
        // Rewrites as plain text every string or formula cell that contains a letter or one of = +
        // \ - & @. A text-format style is applied, so the content is kept as a string. A sheet
        // with no physical rows is left as it is.
        if (sheet.getPhysicalNumberOfRows() == 0) {
            return;
        }
        int firstRow = sheet.getFirstRowNum();
        int lastRow = sheet.getLastRowNum();
        // One cloned style is kept per original style index, so cells that shared a style also
        // share its clone. The map is created anew for each sheet.
        Map<Short, XSSFCellStyle> textStyles = new HashMap<>();
        for (int i = firstRow; i <= lastRow; i++) {
            if (sheet.getRow(i) == null) {
                continue;
            }
            // A row without cells reports -1 for both bounds, so the inner loop is skipped.
            // getLastCellNum is one past the last cell, hence j < lastColumn.
            int firstColumn = sheet.getRow(i).getFirstCellNum();
            int lastColumn = sheet.getRow(i).getLastCellNum();
            for (int j = firstColumn; j < lastColumn; j++) {
                XSSFCell cell = sheet.getRow(i).getCell(j);
                if (cell != null && (cell.getCellType() == CellType.STRING || cell.getCellType() == CellType.FORMULA)) {
                    // toString gives the text of a string cell and the formula text of a formula
                    // cell. For example, =SUM(A1) is captured as that text.
                    String cellStr = cell.toString();
                    // Example: =SUM(A1), abc and -5 match and are rewritten; 125 and 12.5 do not
                    // match, so those cells are left untouched.
                    if (Pattern.compile(".*[a-zA-Z=+\\\\\\-&@].*").matcher(cellStr).find()) {
                        // The formula, if any, is removed first, so the string written below
                        // replaces the cell content.
                        cell.removeFormula();
                        // 文本格式放在复制的样式上，不改动共用此样式的其他单元格
                        cell.setCellStyle(textStyles.computeIfAbsent(cell.getCellStyle().getIndex(), index -> {
                            XSSFCellStyle textStyle = sheet.getWorkbook().createCellStyle();
                            textStyle.cloneStyleFrom(cell.getCellStyle());
                            // The clone keeps the original style's look and changes only its data
                            // format.
                            textStyle.setDataFormat((short)49);
                            return textStyle;
                        }));
                        // Writing the captured text back stores it as a plain string value.
                        cell.setCellValue(cellStr);
                    }
                }
            }
        }
    }
    
    @Override
    public void afterLoadData(EventObject e) {
        // After a saved template loads, the tree is rebuilt from current metadata and the saved
        // rows are restored onto it.
        super.afterLoadData(e);
        IDataModel model = getModel();
        buildAndRestoreFieldTree(model);
        hideUsersIfNotSpecScope(model);
        // 重建树表不算作数据修改
        model.setDataChanged(false);
    }
    
    @Override
    public void afterCopyData(EventObject e) {
        // A copy also rebuilds the tree against current metadata, but unlike afterLoadData the
        // data-changed flag is not reset here.
        buildAndRestoreFieldTree(getModel());
        hideUsersIfNotSpecScope(getModel());
    }
    
    /**
     * Sets the tooltip of the exportpropname column. The wording differs for import and export
     * templates.
     */
    private void setExportPropNameTips(boolean isImport) {
        Map<String, Object> tips = new HashMap<>();
        tips.put("type", "text");
        if (isImport) {
            tips.put("content", new LocaleString(
                ResManager.loadKDString("按引入模板引出时，配置需要引出的基础资料属性值。", "ImportTemplatePlugin_11", BOS_IMPORT, new Object[0])));
        } else {
            tips.put("content", new LocaleString(
                ResManager.loadKDString("引出数据时，配置需要引出的基础资料属性值。", "ImportTemplatePlugin_12", BOS_IMPORT, new Object[0])));
        }
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl(TREEENTRYENTITY);
        treeEntryGrid.setColumnProperty(EXPORTPROPNAME, "tips", tips);
    }
    
    /**
     * users is visible only when applyscope is '1'.
     */
    private void hideUsersIfNotSpecScope(IDataModel model) {
        getView().setVisible("1".equals(model.getValue("applyscope")), "users");
    }
    
    /** =============================================以下代码为构建和初始化单据字段树结构===============================================* */
    private void buildAndRestoreFieldTree(IDataModel model) {
        // 默认是引入
        String templateType = (String)model.getValue(FIELD_TEMPLATETYPE);
        // Reads the saved tree rows into a map, rebuilds the tree from metadata, then reapplies
        // the saved values. Root rows are keyed by their own number, and nodes and fields under a
        // root by 'root.entitynumber'. Rows moved in from another entity are keyed by
        // 'sourceRoot.entitynumber'.
        boolean isImport = TEMPLATETYPE_IMPT.equals(templateType);
        setExportPropNameTips(isImport);
        // A template with no type is set to IMPT. Otherwise the column header and visibility
        // follow the stored type.
        if (StringUtils.isBlank(templateType)) {
            model.setValue(FIELD_TEMPLATETYPE, TEMPLATETYPE_IMPT);
        } else {
            EntryGrid grid = (EntryGrid)this.getControl(TREEENTRYENTITY);
            grid.setColumnProperty(FIELD_ISIMPORT, "header", new LocaleString(isImport ? RES_IF_IMPORT : RES_IF_EXPORT));
            getView().setVisible(isImport,
                new String[] {FIELD_ISMUSTINPUT, PANEL_ATTACHMENT, BTN_DOWNLOAD, FIELD_IMPORTPROP, PANEL_PARAM});
            getView().setVisible(!isImport, new String[] {EXPORTFORMATNAME});
        }
        String bizEntityId = (String)model.getValue(FIELD_BIZOBJ_ID);
        DynamicObject bizobject = (DynamicObject)model.getValue(FIELD_BIZOBJ);
        // The business object's enableimport is mirrored into the template as '1' or '0'.
        boolean enableimport = (boolean)bizobject.get(FIELD_ENABLEIMPT);
        if (enableimport) {
            model.setValue(FIELD_ENABLEIMPT, "1");
        } else {
            model.setValue(FIELD_ENABLEIMPT, "0");
        }
        if (StringUtils.isNotBlank(bizEntityId)) {
            Map<String, Map<String, Object>> dataMap = new LinkedHashMap<>();
            DynamicObjectCollection dynColl = model.getEntryEntity(TREEENTRYENTITY);
            String root = "";
            for (DynamicObject dyn : dynColl) {
                // Every value the restore needs is copied out here, because buildBillTreeFieldsExt
                // deletes all rows before rebuilding.
                Long pid = dyn.getLong(FIELD_PID);
                Map<String, Object> data = new HashMap<>(200);
                data.put(FIELD_ID, dyn.getPkValue());
                data.put(FIELD_PID, pid);
                data.put(FIELD_ENTITYDESCRIPTION, dyn.getString(FIELD_ENTITYDESCRIPTION));
                data.put(FIELD_ISMUSTINPUT, dyn.getBoolean(FIELD_ISMUSTINPUT));
                data.put(FIELD_ISIMPORT, dyn.getBoolean(FIELD_ISIMPORT));
                data.put(FIELD_IMPORTPROP, dyn.getString(FIELD_IMPORTPROP));
                data.put(EXPORTPROP, dyn.getString(EXPORTPROP));
                data.put(EXPORTFORMATNAME, dyn.getString(EXPORTFORMATNAME));
                data.put(EXPORTFORMAT, dyn.getString(EXPORTFORMAT));
                data.put(FIELD_ISFIELD, dyn.getBoolean(FIELD_ISFIELD));
                data.put(FIELD_ISBASEDATA, dyn.getBoolean(FIELD_ISBASEDATA));
                data.put(FIELD_ISDATE, dyn.getBoolean(FIELD_ISDATE));
                data.put(FIELD_COLWIDTH, dyn.getInt(FIELD_COLWIDTH));
                data.put(FIELD_SEQ, dyn.getInt(FIELD_SEQ));
                String sourceEntity = dyn.getString(FIELD_SOURCE_ENTITY);
                // Rows come in tree order, so root holds the number of the last root row seen
                // before these field rows. Example: root demo_bill followed by its billhead node
                // gives the key demo_bill.billhead.
                if(pid == null || pid == 0L){
                    //根节点
                    root = dyn.getString(FIELD_ENTITYNUMBER);
                    dataMap.put(root,data);
                }else{
                    //字段节点
                    if (StringUtils.isNotBlank(sourceEntity)) {
                        data.put(FIELD_TARGET_ENTITY, root);
                        data.put(FIELD_SOURCE_NAME, dyn.getString(FIELD_SOURCE_NAME));
                        data.put(FIELD_SOURCE_ENTITY, sourceEntity);
                        String sourceRoot = StringUtils.split(sourceEntity, ".")[0];
                        dataMap.put(sourceRoot + "." + dyn.getString(FIELD_ENTITYNUMBER), data);
                    } else {
                        dataMap.put(root + "." + dyn.getString(FIELD_ENTITYNUMBER), data);
                    }
                }
            }
            // The rebuild must come before the restore. The rebuild recreates the rows with their
            // saved ids, and resetCustomStyles then copies the remaining settings back using the
            // same keys.
            buildBillTreeFieldsExt(model, bizEntityId, dataMap);
            resetCustomStyles(model, root, dataMap, isImport);
        }
    }
    
    /**
     * Walks the rebuilt rows. With saved data, it recomputes each row's key the same way
     * buildAndRestoreFieldTree does and copies back the description, flags, width and source
     * columns. In every case it disables the import and reference cells on non-base-data rows and
     * the format cell on non-date rows.
     */
    private void resetCustomStyles(IDataModel model, String root, Map<String, Map<String, Object>> dataMap,
        boolean isImport) {
        DynamicObjectCollection dynColl = model.getEntryEntity(TREEENTRYENTITY);
        int i = 0;
        for (DynamicObject dyn : dynColl) {
            // Row flags are read from the model by index, which follows the same collection order
            // as this loop.
            boolean isbasedata = (boolean)model.getValue(FIELD_ISBASEDATA, i);
            boolean isdate = (boolean)model.getValue(FIELD_ISDATE, i);
            if(dataMap != null){
                String entityName = dyn.getString(FIELD_ENTITYNUMBER);
                Long pid = dyn.getLong(FIELD_PID);
                String sourceEntity = dyn.getString(FIELD_SOURCE_ENTITY);
                String fullEntityName = entityName;
                if(pid == null || pid == 0L){
                    //根节点
                    root = entityName;
                }else{
                    //字段节点
                    fullEntityName = root + "." + entityName;
                    if (StringUtils.isNotBlank(sourceEntity)) {
                        fullEntityName = StringUtils.split(sourceEntity, ".")[0] + "." + entityName;
                    }
                }
                // A field that is new in the metadata has no saved data, so its row keeps the
                // defaults set by buildFldTreeNode.
                Map<String, Object> data = dataMap.get(fullEntityName);
                if(data != null){
                    model.setValue(FIELD_ENTITYDESCRIPTION, data.get(FIELD_ENTITYDESCRIPTION), i);
                    model.setValue(FIELD_ISMUSTINPUT, data.get(FIELD_ISMUSTINPUT), i);
                    model.setValue(FIELD_ISIMPORT, data.get(FIELD_ISIMPORT), i);
                    model.setValue(FIELD_COLWIDTH, data.get(FIELD_COLWIDTH),i);
                    model.setValue(FIELD_SOURCE_NAME, data.get(FIELD_SOURCE_NAME), i);
                    model.setValue(FIELD_SOURCE_ENTITY, data.get(FIELD_SOURCE_ENTITY), i);
                    if (isbasedata) {
                        // importprop is kept only for import templates; export templates get a
                        // blank value.
                        model.setValue(FIELD_IMPORTPROP, isImport ? data.get(FIELD_IMPORTPROP) : "", i);
                        setExportProps(model, StringUtils.isNotBlank(data.get(EXPORTPROP))
                            ? Arrays.asList(data.get(EXPORTPROP).toString().split(",")) : null, i);
                    } else if (isdate) {
                        model.setValue(FIELD_IMPORTPROP, isImport ? data.get(FIELD_IMPORTPROP) : "", i);
                        setExportFormat(model, StringUtils.isNotBlank(data.get(EXPORTFORMATNAME))
                            ? Arrays.asList(data.get(EXPORTFORMAT).toString().split(",")) : null, i);
                    } else {
                        // A row that is neither base data nor date gets its import property and
                        // reference properties cleared.
                        model.setValue(FIELD_IMPORTPROP, null, i);
                        setExportProps(model, null, i);
                    }
                }
            }
            // Enable states are per row and must be set again after every rebuild or move;
            // afterDoOperation calls this method for that reason.
            if (!isbasedata) {
                getView().setEnable(Boolean.FALSE, i, new String[] {FIELD_IMPORTPROP, EXPORTPROPNAME});
            }
            if (!isdate) {
                getView().setEnable(Boolean.FALSE, i, new String[] {EXPORTFORMATNAME});
            }
            i++;
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // Dispatches field changes. A new business object rebuilds the tree, and a template type
        // change rebuilds it and switches the layout. An applyscope change toggles users, and
        // isimport or ismustinput changes cascade through the tree.
        String propertyName = e.getProperty().getName();
        // Only the first change is used; its row index matters for the check-box branch.
        int row = e.getChangeSet()[0].getRowIndex();
        boolean isImportChanged = FIELD_ISIMPORT.equalsIgnoreCase(propertyName);
        if (FIELD_BIZOBJ.equalsIgnoreCase(propertyName)) {
            DynamicObject bizObj = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (bizObj != null) {
                // The entity number is read through the base-data number property of the chosen
                // business object.
                String entityId =
                    bizObj.getString(((BasedataEntityType)bizObj.getDataEntityType()).getNumberProperty());
                setDefaultNumber(entityId);
                // bindEntityId and customTemplate are written into the show parameter;
                // afterCreateNewData reads the same two parameters.
                this.getView().getFormShowParameter().setCustomParam(PARAM_BINDENTITYID, entityId);
                this.getView().getFormShowParameter().setCustomParam(PARAM_CUSTOMTEMPLATE, true);
                buildBillTreeFieldsExt(model, entityId, null);
                resetCustomStyles(model, null, null, isImportChanged);
            }
        } else if (!isImportChanged && !FIELD_ISMUSTINPUT.equalsIgnoreCase(propertyName)) {
            // 单据类型
            if (FIELD_TEMPLATETYPE.equalsIgnoreCase(propertyName)) {
                // A type change rebuilds the tree from metadata without saved data.
                // filterEntityItems picks exportable fields for EXPT and importable ones
                // otherwise, so the field set can change.
                String bizEntityId = (String)model.getValue(FIELD_BIZOBJ_ID);
                boolean isImport = TEMPLATETYPE_IMPT.equals(e.getChangeSet()[0].getNewValue());
                if (StringUtils.isNotBlank(bizEntityId)) {
                    // setDefaultNumber reads the template type from the model, so it already sees
                    // the new type here.
                    setDefaultNumber(bizEntityId);
                    EntryGrid grid = (EntryGrid)this.getControl(TREEENTRYENTITY);
                    grid.setColumnProperty(FIELD_ISIMPORT, "header",
                        new LocaleString(isImport ? RES_IF_IMPORT : RES_IF_EXPORT));
                    buildBillTreeFieldsExt(model, bizEntityId, null);
                    resetCustomStyles(model, null, null, isImport);
                } else {
                    EntryGrid grid = (EntryGrid)this.getControl(TREEENTRYENTITY);
                    grid.setColumnProperty(FIELD_ISIMPORT, "header",
                        new LocaleString(isImport ? RES_IF_IMPORT : RES_IF_EXPORT));
                }
                getView().setVisible(isImport,
                    new String[] {FIELD_ISMUSTINPUT, PANEL_ATTACHMENT, BTN_DOWNLOAD, FIELD_IMPORTPROP, PANEL_PARAM});
                getView().setVisible(!isImport, new String[] {EXPORTFORMATNAME});
                setExportPropNameTips(isImport);
            } else if ("applyscope".equalsIgnoreCase(propertyName)) {
                hideUsersIfNotSpecScope(model);
            }
        } else {
            // This branch is reached only for isimport or ismustinput, both of which are boolean
            // cells.
            boolean val = (boolean)model.getValue(propertyName, row);
            boolean isField = Boolean.TRUE.equals(model.getValue(FIELD_ISFIELD, row));
            // A node row first pushes the new value down to all its descendants.
            if (!isField) {
                checkChildren(model, proxy, propertyName, val, row);
            }
            String controlfield = (String)model.getValue(FIELD_CONTROLFIELD, row);
            // Ticking a dependent field also ticks its control field's row. Unticking it leaves
            // the control field unchanged.
            if (StringUtils.isNotBlank(controlfield)) {
                handleControlField(model, proxy, controlfield, propertyName, val);
            } else if (!val) {
                // Unticking a control field unticks every row cacheControlField recorded for it.
                // Example: the cache entry group = [12,20] clears rows 12 and 20.
                String fieldName = (String)model.getValue(FIELD_ENTITYNUMBER, row);
                String controlFieldsCache = getPageCache().get(fieldName);
                if (StringUtils.isNotBlank(controlFieldsCache)) {
                    List<Integer> controlFieldRks = JSON.parseArray(controlFieldsCache, Integer.class);
                    for (Integer rk : controlFieldRks) {
                        model.setValue(propertyName, val, rk);
                    }
                }
            }
            // Parents are re-evaluated after children and control rows, so their counts see the
            // final values.
            checkParent(model, proxy, propertyName, val, row);
            // 是否必填勾选时同步勾选是否引入
            boolean isCheckMustInput = !isImportChanged && val;
            // Ticking must-input also ticks import on the same row, and the child and parent
            // cascade is repeated for import.
            if (isCheckMustInput) {
                String syncPropertyName = FIELD_ISIMPORT;
                model.setValue(syncPropertyName, val, row);
                if (!isField) {
                    checkChildren(model, proxy, syncPropertyName, val, row);
                }
                checkParent(model, proxy, syncPropertyName, val, row);
            }
        }
    }
    
    /**
     * When val is true, sets propertyName on the first row whose entitynumber equals controlfield.
     * The write is wrapped in beginInit/endInit and sent to the client through update, as in the
     * other cascades. When val is false, nothing is changed.
     */
    private void handleControlField(IDataModel model, IClientViewProxy proxy, String controlfield, String propertyName,
        boolean val) {
        // 如果选中状态下，需要同步对应的控制字段
        // 勾掉是否必填的时候对其他的控制字段不做处理
        int i = 0;
        int count = model.getEntryRowCount(TREEENTRYENTITY);
        if (!val) {
            return;
        }
        while (i < count) {
            String entityName = (String)model.getValue(FIELD_ENTITYNUMBER, i);
            if (controlfield.equals(entityName)) {
                model.beginInit();
                model.setValue(propertyName, val, i);
                model.endInit();
                update(proxy, propertyName, val, i);
                break;
            }
            i++;
        }
    }
    
    /**
     * Builds the bill number as entityId_templatetype; for example, demo_bill with EXPT gives
     * demo_bill_EXPT. When the current ISV id equals the literal in the check, _S is appended. A
     * blank entity id leaves the number unchanged.
     */
    private void setDefaultNumber(String entityId) {
        if (StringUtils.isNotBlank(entityId)) {
            String billno = entityId + "_" + this.getModel().getValue(FIELD_TEMPLATETYPE);
            String currentIsv = ISVService.getISVInfo().getId();
            if ("kingdee".equals(currentIsv)) {
                billno += "_S";
            }
            this.getModel().setValue(FIELD_NUMBER, billno);
        }
    }
    
    /**
     * Sets propertyName to val on every descendant of row. Children are searched only in rows
     * after row, matching pid against this row's id. Children that already hold val are skipped,
     * and node children recurse. Each write is wrapped in beginInit/endInit and sent to the client
     * through update.
     */
    private void checkChildren(IDataModel model, IClientViewProxy proxy, String propertyName, boolean val, int row) {
        long entryId = (Long)model.getEntryRowEntity(TREEENTRYENTITY, row).get(FIELD_ID);
        int count = model.getEntryRowCount(TREEENTRYENTITY);
        for (int i = row + 1; i < count; ++i) {
            if (entryId == (Long)model.getEntryRowEntity(TREEENTRYENTITY, i).get(FIELD_PID)) {
                if (val != (Boolean)model.getValue(propertyName, i)) {
                    model.beginInit();
                    model.setValue(propertyName, val, i);
                    model.endInit();
                    update(proxy, propertyName, val, i);
                    if (!Boolean.TRUE.equals(model.getValue(FIELD_ISFIELD, i))) {
                        checkChildren(model, proxy, propertyName, val, i);
                    }
                }
            }
        }
    }
    
    /**
     * Walks upward: finds the parent row above row, then counts its children (later rows whose pid
     * is its id) and how many are true. The parent turns true only when every child is true, and
     * false only when at least one is false. The same check then runs for the grandparent.
     * Example: a parent has 3 children, 2 true; the third turning true gives 3 of 3, so the parent
     * turns true.
     */
    private void checkParent(IDataModel model, IClientViewProxy proxy, String propertyName, boolean val, int row) {
        long parentEntryId = (Long)model.getEntryRowEntity(TREEENTRYENTITY, row).get(FIELD_PID);
        for (int i = row - 1; i >= 0; i--) {
            long entryId = (Long)model.getEntryRowEntity(TREEENTRYENTITY, i).get(FIELD_ID);
            if (parentEntryId == entryId) {
                if (val != (Boolean)model.getValue(propertyName, i)) {
                    // 统计父节点下子节点总数和勾选数
                    int totalCount = 0;
                    int checkCount = 0;
                    int count = model.getEntryRowCount(TREEENTRYENTITY);
                    for (int j = i + 1; j < count; ++j) {
                        if (entryId == (Long)model.getEntryRowEntity(TREEENTRYENTITY, j).get(FIELD_PID)) {
                            ++totalCount;
                            if (Boolean.TRUE.equals(model.getValue(propertyName, j))) {
                                ++checkCount;
                            }
                        }
                    }
                    // A parent without children stays as it is.
                    if (totalCount <= 0) {
                        return;
                    }
                    // Returning here also ends the search for this row's parent and every ancestor
                    // above it.
                    if (!((val && checkCount == totalCount) || (!val && checkCount < totalCount))) {
                        return;
                    }
                    model.beginInit();
                    model.setValue(propertyName, val, i);
                    model.endInit();
                    update(proxy, propertyName, val, i);
                    // 继续递归父节点
                    checkParent(model, proxy, propertyName, val, i);
                }
            }
        }
    }
    
    /**
     * Queues client action 'u' on the tree entry with one field state: row r, value v and field
     * key k. Nothing is sent when there is no proxy.
     */
    private void update(IClientViewProxy proxy, String propertyName, boolean val, int i) {
        if (proxy == null) {
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("k", TREEENTRYENTITY);
        Map<String, Object> state = new HashMap<>();
        state.put("r", i);
        state.put("v", val);
        state.put("k", propertyName);
        dataMap.put("fieldstates", Collections.singletonList(state));
        proxy.addAction("u", dataMap);
    }
    
    // 实体编码与其在树表中的行号映射
    private Map<String, Integer[]> entityIndexMapping = new HashMap<>();
    
    // 构建单据树表,number为单据标识
    private void buildBillTreeFieldsExt(IDataModel model, String number, Map<String, Map<String, Object>> dataMap) {
        // Clears the tree, then appends a root row and its subtree for the business object, or for
        // each entity of a query object. The clearing is wrapped in beginInit/endInit.
        model.beginInit();
        model.deleteEntryData(TREEENTRYENTITY);
        model.endInit();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        List<MainEntityType> entityTypes = new ArrayList<>();
        boolean isQueryEntity = false;
        // A query entity contributes its main entity and every joined entity, and each one becomes
        // a separate root in the tree.
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType)mainType;
            entityTypes.add(queryType.getMainEntityType());
            entityTypes.addAll(queryType.getAllJoinEntityType());
            isQueryEntity = true;
        } else {
            entityTypes.add(mainType);
        }
        // Entity types are looked up by name when cross-entity fields are recorded. Two types with
        // the same name would make toMap throw IllegalStateException.
        Map<String, MainEntityType> mainEntityMap =
            entityTypes.stream().collect(Collectors.toMap(DynamicObjectType::getName, entityType -> entityType));
        // Cross-entity fields are recorded before any entity is built, because
        // restoreExistedRowInfo, sortPropertiesByDataMap and handleAcrossedProperties read
        // acrossPropMap.
        setMovedAcrossPropMap(dataMap, mainEntityMap);
        for (MainEntityType mainEntityType : entityTypes) {
            // rootEntityNumber in the page cache names the entity currently being built.
            // buildEntryTreeRow, sortPropertiesByDataMap and getPropFullName read it to form
            // 'root.field' keys.
            getPageCache().put("rootEntityNumber", mainEntityType.getName());
            buildFldTreeRowExt(model, mainEntityType, dataMap);
        }
        // 获取引入标识
        boolean isImport = TEMPLATETYPE_IMPT.equalsIgnoreCase(String.valueOf(model.getValue(FIELD_TEMPLATETYPE)));
        // 非查询实体，或引出时，隐藏跨单据列
        getView().setVisible(isQueryEntity && isImport, new String[]{FIELD_SOURCE_NAME});
        // Rows were written during init, so the grid is refreshed explicitly and then fully
        // expanded.
        getView().updateView(TREEENTRYENTITY);
        TreeEntryGrid grid = (TreeEntryGrid)this.getControl(TREEENTRYENTITY);
        grid.setCollapse(false);
    }
    
    /**
     * 记录跨单据的属性：按目标实体归集其引用的源实体属性，供构建单据树时使用
     *
     * @param dataMap
     * @param mainEntityMap
     */
    private void setMovedAcrossPropMap(Map<String, Map<String, Object>> dataMap, Map<String, MainEntityType> mainEntityMap) {
        // Groups the properties of rows moved across entities under the root they now belong to.
        // Example: key demo_b.f with targetentity demo_a stores demo_a → {demo_b.f: property f of
        // demo_b}. Rows without sourceentity are skipped, and nothing happens when there is no
        // saved data.
        if (dataMap == null) {
            return;
        }
        for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
            String field = entry.getKey();
            Map<String, Object> dataValue = entry.getValue();
            Object source = dataValue.get(FIELD_SOURCE_ENTITY);
            if (StringUtils.isBlank(source)) {
                continue;
            }
            String[] strings = StringUtils.split(field, ".");
            String targetEntity = (String)dataValue.get(FIELD_TARGET_ENTITY);
            Map<String, IDataEntityProperty> entityProp = acrossPropMap.get(targetEntity);
            if (entityProp == null) {
                entityProp = new HashMap<>(1);
            }
            // strings[0] is the source root and strings[1] is the field; findProperty resolves the
            // field on the source main entity.
            entityProp.put(field, mainEntityMap.get(strings[0]).findProperty(strings[1]));
            // Entries accumulate in the instance field; nothing in this class removes them.
            acrossPropMap.put(targetEntity, entityProp);
        }
    }
    
    // 根据实体（含父和子）构建树表
    private void buildFldTreeRowExt(IDataModel model, MainEntityType mainType, Map<String, Map<String, Object>> dataMap) {
        // Builds one root. It collects the importable or exportable metadata items and the form's
        // control order, then creates a root row, with its saved id and pid when present. Entity
        // nodes and their fields are then built below it.
        List<EntityItem<?>> newItems = filterEntityItems(model, mainType);
        List<ControlAp<?>> aps = getFormMetadata(mainType.getName());
        model.beginInit();
        Integer[] pRow = {model.createNewEntryRow(TREEENTRYENTITY), null};
        model.endInit();
        fillExistingRowIdAndPid(model, mainType.getName(), dataMap, pRow[0]);
        // The root's mapping starts as {row, null}; entity nodes look up their parent's row in
        // this map.
        entityIndexMapping.put(mainType.getName(), pRow);
        fillPartialFieldsInfo(model, mainType.getDisplayName().toString(), mainType.getName(), pRow[0]);
        buildEntryTreeRow(model, mainType, dataMap, newItems, aps, pRow);
    }
    
    /**
     * Adds node and field rows for every entity of the root. With saved data, entities are built
     * in saved seq order; otherwise in metadata order. It then caches the entry key sets, deletes
     * a node row left unused, and ticks the root row when every entity node had all fields
     * must-input.
     */
    private void buildEntryTreeRow(IDataModel model, MainEntityType mainType, Map<String, Map<String, Object>> dataMap,
        List<EntityItem<?>> newItems, List<ControlAp<?>> aps, Integer[] pRow) {
        // One-element arrays let entitySortAndBuild update the all-checked flag and the pending
        // node row across calls. A row value of -1 means no node row is pending.
        boolean[] isAllCheck = {true};
        int[] row = {-1};
        Map<Integer, Map.Entry<String, EntityType>> entries = new HashMap<Integer, Map.Entry<String, EntityType>>();
        String rootEntityNumber = getPageCache().get("rootEntityNumber");
        Set<Map.Entry<String, EntityType>> entryMap = mainType.getAllEntities().entrySet();
        // 根据seq对实体进行排序
        if (MapUtils.isNotEmpty(dataMap)) {
            // Example: billhead saved at seq 2 and entry entryA saved at seq 15 builds billhead
            // first. Entities with no saved row are skipped in this branch, and when two entities
            // share a seq only the later one is kept.
            for (Map.Entry<String, EntityType> entry : entryMap) {
                String entityName = entry.getKey();
                String propFullName;
                if (StringUtils.equals(rootEntityNumber, entityName)) {
                    propFullName = entityName;
                } else {
                    propFullName = rootEntityNumber + "." + entityName;
                }
                if (dataMap.containsKey(propFullName)) {
                    // seq is parsed from its string form.
                    Integer seq = Integer.parseInt(dataMap.get(propFullName).get(FIELD_SEQ) + "");
                    entries.put(seq, entry);
                }
            }
            Set<Integer> seq = entries.keySet();
            Integer[] entrySeq = seq.toArray(new Integer[0]);
            Arrays.sort(entrySeq);
            for (Integer eSeq : entrySeq) {
                Map.Entry<String, EntityType> entry = entries.get(eSeq);
                buildEntryCollection(entry);
                entitySortAndBuild(model, mainType, dataMap, newItems, aps, pRow, row, isAllCheck, entry);
            }
        } else {
            // Without saved data, entities are built in metadata order.
            for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
                buildEntryCollection(entry);
                entitySortAndBuild(model, mainType, dataMap, newItems, aps, pRow, row, isAllCheck, entry);
            }
        }
        // 收集存放的实体编码
        getPageCache().put("entryCollection", this.entryCollection.toString());
        // Both key sets are cached in toString form, for example [entryA, entryB]. isBillHead,
        // isSubEntry and selectRowIsEntry parse them back by dropping the brackets and splitting
        // on ', '.
        getPageCache().put("subEntryCollection", this.subEntryCollection.toString());
        // A node row inserted for a last entity that ended up with no fields is removed.
        if (row[0] > 0) {
            model.beginInit();
            model.deleteEntryRow(TREEENTRYENTITY, row[0]);
            model.endInit();
        }
        // The root row is ticked only when every entity node had all of its fields must-input.
        if (isAllCheck[0]) {
            model.setValue(FIELD_ISMUSTINPUT, Boolean.TRUE, pRow[0]);
            model.setValue(FIELD_ISIMPORT, Boolean.TRUE, pRow[0]);
        }
    }
    
    /**
     * Sorts an entity key into the sub-entry set or the entry set. The sub-entry test comes first,
     * so a sub-entry is recorded only as a sub-entry.
     */
    private void buildEntryCollection(Map.Entry<String, EntityType> entry) {
        // 分别获取实体和子实体的实体编码，后面校验需要使用
        if (entry.getValue() instanceof SubEntryType) {
            this.subEntryCollection.add(entry.getKey());
        } else if (entry.getValue() instanceof EntryType) {
            this.entryCollection.add(entry.getKey());
        }
    }
    
    /**
     * Adds one entity's node row and field rows. Link and name-version entities are skipped. The
     * header becomes a billhead node and other entities use their display name. The node is
     * inserted under the parent entity's row, or under the root row for the header.
     */
    private void entitySortAndBuild(IDataModel model, MainEntityType mainType,
        Map<String, Map<String, Object>> dataMap, List<EntityItem<?>> newItems, List<ControlAp<?>> aps, Integer[] pRow,
        int[] row, boolean[] isAllCheck, Map.Entry<String, EntityType> entry) {
        EntityType entityType = entry.getValue();
        // 关联实体和版本实体不加入树表
        if (entityType instanceof LinkEntryType || entityType instanceof NameVersionEntryType) {
            return;
        }
        // ①. 构建根实体
        String entityNodeId = entityType.getName();
        String entityNodeName = "";
        if (entityType.getDisplayName() != null) {
            entityNodeName = entityType.getDisplayName().toString();
        }
        if (entityType instanceof MainEntityType) {
            entityNodeName = RES_BILLHEAD_NAME;
            entityNodeId = BILL_HEAD;
        }
        // 构建好根实体字段行，接下来构建此实体下的字段行
        IDataEntityType parentType = entityType.getParent();
        // The header and top-level entries hang under the root row. A sub-entry uses its parent
        // entry's node row, as recorded in entityIndexMapping.
        pRow = entityIndexMapping.get(parentType != null ? parentType.getName() : entityType.getName());
        // A node row left pending by a previous entity without fields is reused instead of
        // inserting another one.
        if (row[0] < 0) {
            model.beginInit();
            row[0] = model.insertEntryRow(TREEENTRYENTITY, pRow[0]);
            model.endInit();
        }
        // The node's saved id and pid are looked up as root.nodeId, for example
        // demo_bill.billhead.
        fillExistingRowIdAndPid(model, mainType.getName() + "." + entityNodeId, dataMap, row[0]);
        // ②. 把根实体下的字段都放到实体集合里面
        List<IDataEntityProperty> properties = entityType.getFields()
            .values()
            .stream()
            .filter(prop -> entityType instanceof QueryEntityType && !(prop instanceof JoinProperty)
                || isPropertyImport(newItems, prop))
            .collect(Collectors.toList());
        // ③. 根据form定义的顺序进行排序实体下的字段
        sortProperties(properties, aps, dataMap != null ? dataMap.keySet() : null, entityType);
        // ④. 填充全字段行数据,并收集子节点的pid
        boolean isAllChildrenCheck = true;
        // An entity without fields leaves row[0] pending; buildEntryTreeRow deletes that row if
        // nothing reuses it.
        if (!properties.isEmpty()) {
            isAllChildrenCheck = buildEntryFieldTreeRow(model, mainType, dataMap, row[0], entry.getKey(), entityNodeId,
                entityNodeName, properties);
            if (!isAllChildrenCheck) {
                isAllCheck[0] = false;
            }
            // Resetting row[0] marks the node row as used, so the next entity inserts its own.
            row[0] = -1;
        }
    }
    
    /**
     * Inserts one child row per property under the node row and fills each with buildFldTreeNode,
     * then names the node. The node's must-input and import are ticked only when every field is
     * must-input. The first build of an entity records {node row, last child row} in
     * entityIndexMapping.
     */
    private boolean buildEntryFieldTreeRow(IDataModel model, MainEntityType mainType,
        Map<String, Map<String, Object>> dataMap, int row, String entryKey, String entityNodeId, String entityNodeName,
        List<IDataEntityProperty> properties) {
        boolean isAllChildrenCheck = true;
        model.beginInit();
        // batchInsertEntryRow places the new rows under the node row and returns their indexes in
        // order.
        int[] rows = model.batchInsertEntryRow(TREEENTRYENTITY, row, properties.size());
        model.endInit();
        int i = 0;
        for (IDataEntityProperty property : properties) {
            if (!buildFldTreeNode(model, property, rows[i], mainType, dataMap)) {
                isAllChildrenCheck = false;
            }
            i++;
        }
        fillPartialFieldsInfo(model, entityNodeName, entityNodeId, row);
        model.setValue(FIELD_ISMUSTINPUT, isAllChildrenCheck, row);
        model.setValue(FIELD_ISIMPORT, isAllChildrenCheck, row);
        if (!entityIndexMapping.containsKey(entryKey)) {
            entityIndexMapping.put(entryKey, new Integer[] {row, rows[rows.length - 1]});
        }
        return isAllChildrenCheck;
    }
    
    /**
     * Node rows show the entity name and key, are marked as not being a field, and have their
     * reference-property cells disabled.
     */
    private void fillPartialFieldsInfo(IDataModel model, String entityName, String entityNumber, int row) {
        model.setValue(FIELD_ENTITYNAME, entityName, row);
        model.setValue(FIELD_ENTITYNUMBER, entityNumber, row);
        model.setValue(FIELD_ISFIELD, Boolean.FALSE, row);
        getView().setEnable(Boolean.FALSE, row, new String[] {FIELD_IMPORTPROP, EXPORTPROPNAME});
    }
    
    /**
     * Returns the Field items of the entity's runtime metadata that are exportable for EXPT
     * templates, or importable otherwise. isPropertyImport matches properties against this list.
     */
    private List<EntityItem<?>> filterEntityItems(IDataModel model, MainEntityType mainType) {
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao
            .readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity), MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        boolean isExport = TEMPLATETYPE_EXPT.equalsIgnoreCase((String)model.getValue(FIELD_TEMPLATETYPE));
        // 有效的字段：如果是引出模板：只取可导出字段 ；如果是引入模板：只取可导入字段
        return entityItems.stream()
            .filter(item -> item instanceof Field
                && (isExport ? ((Field)item).getFeatures().isExportable() : ((Field)item).getFeatures().isImportable()))
            .collect(Collectors.toList());
    }
    
    /**
     * Copies a node's saved id and pid onto the rebuilt row, so saved rows keep their keys.
     * Without saved data, or with no entry for nodeName, the generated ids stay.
     */
    private void fillExistingRowIdAndPid(IDataModel model, String nodeName, Map<String, Map<String, Object>> dataMap,
                                         int row) {
        if (dataMap != null && !dataMap.isEmpty()) {
            DynamicObject rowObj = model.getEntryRowEntity(TREEENTRYENTITY, row);
            Map<String, Object> rootData = dataMap.get(nodeName);
            if(rootData != null){
                rowObj.set(FIELD_ID, rootData.get(FIELD_ID));
                rowObj.set(FIELD_PID, rootData.get(FIELD_PID));
            }
        }
    }
    
    // 判断字段是否可以加入模板，带控制字段的还需要控制字段也可用
    private boolean isPropertyImport(List<EntityItem<?>> newItems, IDataEntityProperty prop) {
        // 先过滤掉上传附件字段、分录行的id、seq
        if (prop instanceof AttachmentProp || prop instanceof AttachmentCountProp
            || FIELD_ID.equalsIgnoreCase(prop.getName()) || FIELD_SEQ.equalsIgnoreCase(prop.getName())) {
            // Attachment fields and the entry id and seq columns never become field rows.
            return false;
        }
        // Flex fields depend on their base property and item-class fields on their type property.
        // Such a field qualifies only when its control field is also in the list.
        String controlKey = null;
        if (prop instanceof FlexProp) {
            controlKey = ((FlexProp)prop).getBasePropertyKey();
        } else if (prop instanceof ItemClassProp) {
            controlKey = ((ItemClassProp)prop).getTypePropName();
        }
        boolean existControlField = false;
        boolean existProp = false;
        for (EntityItem<?> item : newItems) {
            // The start or end field of a date or time range counts as present through its range
            // item. dateRangeMap records parentEntity.field → range key, so sorting can place the
            // field at the range control's position.
            if (item instanceof DateRangeField) {
                DateRangeField field = (DateRangeField)item;
                if (field.getStartDateFieldKey().equals(prop.getName())
                    || field.getEndDateFieldKey().equals(prop.getName())) {
                    dateRangeMap.put(prop.getParent().getName() + "." + prop.getName(), field.getKey());
                    existProp = true;
                    break;
                }
            } else if (item instanceof TimeRangeField) {
                TimeRangeField field = (TimeRangeField)item;
                if (field.getStartDateFieldKey().equals(prop.getName())
                    || field.getEndDateFieldKey().equals(prop.getName())) {
                    dateRangeMap.put(prop.getParent().getName() + "." + prop.getName(), field.getKey());
                    existProp = true;
                    break;
                }
            }
            // The control field may appear before or after the property itself in the list.
            if (controlKey != null && controlKey.equals(item.getKey())) {
                existControlField = true;
            }
            if (!prop.getName().equals(item.getKey())) {
                continue;
            }
            existProp = true;
            // Stops once the property is found and its control field, if any, has already been
            // seen; otherwise scanning continues to look for the control field.
            if (controlKey == null || existControlField) {
                break;
            }
        }
        // Example: a flex field whose base property group is not in the list returns false, even
        // though the flex item itself is there.
        if ((controlKey == null || existControlField) && existProp) {
            return true;
        }
        return false;
    }
    
    // 按表单定义的控件顺序排序字段，必录字段在前；有已保存的模板数据时按其顺序排序
    private void sortProperties(List<IDataEntityProperty> properties, List<ControlAp<?>> aps,
        Set<String> currSort, EntityType entityType) {
        // Orders an entity's field properties in stages. They follow the form's FieldAp order
        // first, then must-input fields move ahead of the rest, and the saved order is applied
        // when there is one. Finally, unless the template is for export, the primary key (and, for
        // tree entries, the parent id) go to the front.
        int j = 0;
        for (ControlAp<?> ap : aps) {
            if (!(ap instanceof FieldAp)) {
                continue;
            }
            for (int i = 0; i < properties.size(); i++) {
                IDataEntityProperty prop = properties.get(i);
                if (ap.getKey().equals(prop.getName())) {
                    // Swaps the matching property into the next front slot, which amounts to a
                    // selection sort driven by the control order.
                    Collections.swap(properties, i, j++);
                    break;
                }
                IDataEntityType rootEntityType = prop.getParent();
                while (rootEntityType.getParent() != null) {
                    rootEntityType = rootEntityType.getParent();
                }
                // For a header field, this key equals the one isPropertyImport stored in
                // dateRangeMap.
                String propFullName = rootEntityType.getName() + "." + prop.getName();
                // Both the start and the end field of a range move to the range control's slot, so
                // there is no break after this swap.
                if (dateRangeMap.containsKey(propFullName) && dateRangeMap.get(propFullName).equals(ap.getKey())) {
                    Collections.swap(properties, i, j++);
                }
            }
        }
        // Stable split: must-input FieldProps come first, and each group keeps its relative order.
        List<IDataEntityProperty> mustInputProps = new ArrayList<>();
        List<IDataEntityProperty> notMustInputProps = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof FieldProp) || !((FieldProp)property).isMustInput()) {
                notMustInputProps.add(property);
            } else {
                mustInputProps.add(property);
            }
        }
        mustInputProps.addAll(notMustInputProps);
        properties.clear();
        properties.addAll(mustInputProps);
        // The saved order overrides the form order; fillNewPropMap then records which properties
        // have no saved row.
        if (currSort != null) {
            sortPropertiesByDataMap(properties, currSort, entityType);
            fillNewPropMap(properties, currSort, entityType);
        }
        // 非引出模板时，在首位加入内码，树形单据体再加入上级内码
        if (entityType != null && !TEMPLATETYPE_EXPT.equalsIgnoreCase((String)getModel().getValue(FIELD_TEMPLATETYPE))) {
            // Each insert goes to index 0, so the list ends up starting with the primary key,
            // followed by the parent id for tree entries.
            if (entityType instanceof TreeEntryType) {
                properties.add(0, entityType.getProperty(FIELD_PID));
            }
            properties.add(0, entityType.getPrimaryKey());
        }
    }
    
    private void sortPropertiesByDataMap(List<IDataEntityProperty> properties, Set<String> currSort,
        EntityType entityType) {
        // Reorders properties to follow the saved keys in dataMap insertion order. Example: saved
        // keys demo, demo.billhead, demo.b, demo.a with properties [a, b]. demo.b swaps index 1
        // with 0, giving [b, a]; demo.a is then already at index 1.
        String rootEntityNumber = getPageCache().get("rootEntityNumber");
        int j = 0;
        List<String> currSortList = new ArrayList<>(currSort);
        if (currSortList.size() > 0) {
            // 排序中没有主键时，将主键放到第二位
            String pkFullName = entityType.getName() + "." + entityType.getPrimaryKey().getName();
            // An entry's primary key is keyed root.entry.id, the same form buildFldTreeNode gives
            // entry keys; the header's key is root.id.
            if (!(entityType instanceof MainEntityType)) {
                pkFullName = rootEntityNumber + "." + pkFullName;
            }
            // When the saved order has no primary key, it is inserted right after the first saved
            // key.
            if (!currSortList.contains(pkFullName)) {
                currSortList.add(1, pkFullName);
            }
            // 将已移动的跨单据属性归置于对应的位置
            if (entityType instanceof MainEntityType) {
                // For the header, properties moved out to other roots are removed and properties
                // moved into this root are appended before sorting.
                handleAcrossedProperties(properties, rootEntityNumber);
            }
            for (String key : currSortList) {
                for (int i = 0; i < properties.size(); i++) {
                    IDataEntityProperty prop = properties.get(i);
                    String propFullName = prop.getName().equals(entityType.getPrimaryKey().getName()) ? pkFullName
                        : rootEntityNumber + "." + prop.getName();
                    // 跨实体字段
                    String newProp = prop.getParent().getName() + "." + prop.getName();
                    // A property listed as moved into this root is matched by its
                    // sourceEntity.field key instead.
                    if (acrossPropMap.containsKey(rootEntityNumber) && acrossPropMap.get(rootEntityNumber).containsKey(newProp)) {
                        propFullName = newProp;
                    }
                    if (key.equals(propFullName)) {
                        Collections.swap(properties, i, j++);
                        break;
                    }
                    // Range start and end fields follow their saved range key; there is no break,
                    // so both of them move.
                    if (dateRangeMap.containsKey(propFullName) && dateRangeMap.get(propFullName).equals(key)) {
                        Collections.swap(properties, i, j++);
                    }
                }
            }
        }
    }
    
    /**
     * Returns a property's full key as used in dataMap: root.field, or for the primary key root.id
     * on the header and root.entry.id on entries. Cross-entity keys are not considered here.
     */
    private String getPropFullName(EntityType entityType, IDataEntityProperty prop) {
        String rootEntityNumber = getPageCache().get("rootEntityNumber");
        String pkFullName = entityType.getName() + "." + entityType.getPrimaryKey().getName();
        if (!(entityType instanceof MainEntityType)) {
            pkFullName = rootEntityNumber + "." + pkFullName;
        }
        return prop.getName().equals(entityType.getPrimaryKey().getName()) ? pkFullName
            : rootEntityNumber + "." + prop.getName();
    }

    /**
     * Fills newPropMap with the properties that have no saved key. The pass for the first key adds
     * every property, and each saved key is then removed. buildFldTreeNode does not auto-tick
     * must-input for properties left in this map.
     */
    private void fillNewPropMap(List<IDataEntityProperty> properties, Set<String> currSort, EntityType entityType) {
        List<String> currSortList = new ArrayList<>(currSort);
        if(currSortList.size() > 0){
            boolean isNewPropMap = false;
            for(String key : currSortList){
                for (int i = 0; i < properties.size(); i++) {
                    IDataEntityProperty prop = properties.get(i);
                    String propFullName = getPropFullName(entityType, prop);

                    // Additions happen only during the first outer pass, which isNewPropMap
                    // guards.
                    if(!isNewPropMap && !newPropMap.containsKey(propFullName)){
                        newPropMap.put(propFullName, prop);
                    }
                }
                isNewPropMap = true;
                if(newPropMap.containsKey(key)){
                    newPropMap.remove(key);
                }
            }
        }
    }
    
    /**
     * Applies the recorded moves for the header being built. Properties moved into other roots are
     * removed from this list, and non-null properties moved into this root are appended for
     * sortPropertiesByDataMap to place. Example: demo_a → {demo_b.f} removes f while demo_b is
     * built and appends it while demo_a is built.
     */
    private void handleAcrossedProperties(List<IDataEntityProperty> properties, String rootEntityNumber) {
        for (Map.Entry<String, Map<String, IDataEntityProperty>> entry : acrossPropMap.entrySet()) {
            String entityNumber = entry.getKey();
            if (!StringUtils.equals(rootEntityNumber, entityNumber)) {
                for (IDataEntityProperty property : entry.getValue().values()) {
                    properties.remove(property);
                }
                continue;
            }
            if (acrossPropMap.containsKey(rootEntityNumber)) {
                for (IDataEntityProperty property : acrossPropMap.get(rootEntityNumber).values()) {
                    if (property != null) {
                        properties.add(property);
                    }
                }
            }
        }
    }
    
    /**
     * Reads the form's controls sorted so that top-level items (null parent id) come first, then
     * by parent id, then by index within the parent. sortProperties uses this order for field
     * positions. The list returned by getItems is sorted in place.
     */
    private List<ControlAp<?>> getFormMetadata(String formId) {
        FormMetadata formMetadata = (FormMetadata)MetadataDao
            .readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> aps = formMetadata.getItems();
        Collections.sort(aps, new Comparator<ControlAp<?>>() {
            @Override
            public int compare(ControlAp<?> o1, ControlAp<?> o2) {
                int compareValue = 0;
                if (o1.getParentId() == null && o2.getParentId() == null) {
                    compareValue = 0;
                } else if (o1.getParentId() == null && o2.getParentId() != null) {
                    compareValue = -1;
                } else if (o1.getParentId() != null && o2.getParentId() == null) {
                    compareValue = 1;
                } else {
                    compareValue = o1.getParentId().compareTo(o2.getParentId());
                }
                if (compareValue != 0) {
                    return compareValue;
                }
                return Integer.compare(o1.getIndex(), o2.getIndex());
            }
        });
        return aps;
    }
    
    // 构建字段树节点，返回字段是否必录
    private boolean buildFldTreeNode(IDataModel model, IDataEntityProperty fldProperty, int row,
        MainEntityType mainType, Map<String, Map<String, Object>> dataMap) {
        // Fills one field row and returns whether the field is must-input. It sets the name, key
        // and flags, and chooses base-data, date or plain handling. It also restores the saved id,
        // pid and source columns, and records the control-field dependency of item-class and flex
        // fields.
        DynamicProperty prop = (DynamicProperty)fldProperty;
        String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
        String entityNumber = prop.getName();
        // Primary keys are shown with the id caption. An entry's key becomes entry.id, so it
        // differs from the header's id and from other entries' keys.
        if (prop == prop.getParent().getPrimaryKey()) {
            fldNodeName = RES_ID_NAME;
            if (prop.getParent() instanceof EntryType) {
                entityNumber = prop.getParent().getName() + "." + prop.getName();
            }
        } else if (prop.getName().equals(FIELD_PID) && prop.getParent() instanceof TreeEntryType) {
            // The parent id of a tree entry gets its own caption and the key entry.pid.
            fldNodeName = ResManager.loadKDString("上级内码", "ImportTemplatePlugin_13", BOS_IMPORT, new Object[0]);
            entityNumber = prop.getParent().getName() + "." + prop.getName();
        }
        // The trailing '*' is what this method and getExportPropMap later read as the must-input
        // mark.
        if (((fldProperty instanceof FieldProp) && ((FieldProp)fldProperty).isMustInput())
            || (fldProperty instanceof BasedataProp && ((BasedataProp)fldProperty).isMustInput())
            || (fldProperty instanceof MulBasedataProp && ((MulBasedataProp)fldProperty).isMustInput())) {
            fldNodeName += "*";
        }
        boolean isbasedata = false;
        boolean isdate = false;
        // Flex fields are tested before IBasedataField, so they take the plain path.
        if (fldProperty instanceof FlexProp) {
            // 弹性域暂不处理
            isbasedata = false;
        } else if (fldProperty instanceof IBasedataField) {
            // 设置引入属性，基础资料才需要；
            isbasedata = true;
        } else if ((fldProperty instanceof DateTimeProp) || (fldProperty instanceof TimeProp)) {
            isdate = true;
        }
        if (isbasedata) {
            // cacheRefProps caches every reference option and returns the defaults, whose keys and
            // captions become exportprop and exportpropname. Import templates default importprop
            // to number.
            List<ComboItem> defaultItem = cacheRefProps(fldProperty);
            List<String> defaultItemValue = new ArrayList<>(defaultItem.size());
            List<String> defaultItemCaption = new ArrayList<>(defaultItem.size());
            for (ComboItem item : defaultItem) {
                defaultItemValue.add(item.getValue());
                defaultItemCaption.add(item.getCaption().toString());
            }
            if (TEMPLATETYPE_IMPT.equals(model.getValue(FIELD_TEMPLATETYPE))) {
                model.setValue(FIELD_IMPORTPROP, FIELD_NUMBER, row);
            } else {
                model.setValue(FIELD_IMPORTPROP, null, row);
            }
            if (defaultItem != null) {
                model.setValue(EXPORTPROP, String.join(",", defaultItemValue), row);
                model.setValue(EXPORTPROPNAME, String.join(",", defaultItemCaption), row);
            }
            model.setValue(FIELD_ISBASEDATA, isbasedata, row);
        } else if (isdate) {
            // Date-like fields default to the first format returned by cacheDateEptFormat.
            List<ComboItem> defaultItem = cacheDateEptFormat(fldProperty);
            List<String> defaultItemValue = new ArrayList<>(defaultItem.size());
            List<String> defaultItemCaption = new ArrayList<>(defaultItem.size());
            for (ComboItem item : defaultItem) {
                defaultItemValue.add(item.getValue());
                defaultItemCaption.add(item.getCaption().toString());
            }
            if (defaultItem != null) {
                model.setValue(EXPORTFORMAT, String.join(",", defaultItemValue), row);
                model.setValue(EXPORTFORMATNAME, String.join(",", defaultItemCaption), row);
            }
            model.setValue(FIELD_ISDATE, isdate, row);
        } else {
            // Plain fields have their reference cells cleared and disabled and both type flags set
            // to false.
            model.setValue(FIELD_IMPORTPROP, null, row);
            model.setValue(EXPORTPROP, null, row);
            getView().setEnable(Boolean.FALSE, row, new String[] {FIELD_IMPORTPROP, EXPORTPROPNAME});
            model.setValue(FIELD_ISBASEDATA, Boolean.FALSE, row);
            model.setValue(FIELD_ISDATE, Boolean.FALSE, row);
        }
        // Saved id, pid and source columns are restored before the name and tick flags below are
        // set.
        if (dataMap != null) {
            DynamicObject rowObj = model.getEntryRowEntity(TREEENTRYENTITY, row);
            restoreExistedRowInfo(mainType, dataMap, prop, entityNumber, rowObj);
        }
        model.setValue(FIELD_ENTITYNAME, fldNodeName, row);
        // Example: the caption Amount* marks the field as must-input. Its row is ticked for
        // must-input and import unless the property is in newPropMap.
        boolean ismustinput = fldNodeName.endsWith("*");
        String propFullName = getPropFullName(mainType, prop);
        boolean isNewProp = newPropMap.containsKey(propFullName);
        if (ismustinput && !isNewProp) {
            model.setValue(FIELD_ISMUSTINPUT, Boolean.TRUE, row);
            model.setValue(FIELD_ISIMPORT, Boolean.TRUE, row);
        }
        model.setValue(FIELD_ENTITYNUMBER, entityNumber, row);
        model.setValue(FIELD_ISFIELD, Boolean.TRUE, row);
        // Item-class fields depend on their type property and flex fields on their base property.
        // The row is added to that field's cached row list.
        if (prop instanceof ItemClassProp) {
            String controlfield = ((ItemClassProp)prop).getTypePropName();
            cacheControlField(model, controlfield, row);
        } else if (prop instanceof FlexProp) {
            // 弹性域字段记录其依赖的控制字段
            String controlfield = ((FlexProp)prop).getBasePropertyKey();
            cacheControlField(model, controlfield, row);
        }
        return ismustinput;
    }
    
    /**
     * Looks up saved data for a field under root.entitynumber, or under sourceRoot.entitynumber
     * when acrossPropMap lists the field as moved into this root. Moved rows keep their newly
     * built id and pid, while other rows get the saved ones. The source entity and source name are
     * copied in both cases.
     */
    private void restoreExistedRowInfo(MainEntityType mainType, Map<String, Map<String, Object>> dataMap,
        DynamicProperty prop, String entityNumber, DynamicObject rowObj) {
        String mainEntityName = mainType.getName();
        String fullPropNumber = mainEntityName + "." + entityNumber;
        String curPropNumber = prop.getParent().getName() + "." + entityNumber;
        boolean isAcross = false;
        if (acrossPropMap.containsKey(mainEntityName) && acrossPropMap.get(mainEntityName).containsKey(curPropNumber)) {
            fullPropNumber = curPropNumber;
            isAcross = true;
        }
        Map<String, Object> fieldRow = dataMap.get(fullPropNumber);
        if(fieldRow != null){
            if(!isAcross){
                rowObj.set(FIELD_ID, fieldRow.get(FIELD_ID));
                rowObj.set(FIELD_PID, fieldRow.get(FIELD_PID));
            }
            rowObj.set(FIELD_SOURCE_ENTITY, fieldRow.get(FIELD_SOURCE_ENTITY));
            rowObj.set(FIELD_SOURCE_NAME, fieldRow.get(FIELD_SOURCE_NAME));
        }
    }

    /**
     * Appends the row index to the JSON list stored in the page cache under the control field's
     * name, and writes that name into controlfield. Example: rows 12 and 20 depending on group
     * store group = [12,20].
     */
    private void cacheControlField(IDataModel model, String controlfield, int row) {
        if (StringUtils.isNotBlank(controlfield)) {
            String controlFieldsCache = getPageCache().get(controlfield);
            List<Integer> rks =
                StringUtils.isNotBlank(controlFieldsCache) ? JSON.parseArray(controlFieldsCache, Integer.class)
                    : new ArrayList<>();
            rks.add(row);
            getPageCache().put(controlfield, JSON.toJSONString(rks));
            model.setValue(FIELD_CONTROLFIELD, controlfield, row);
        }
    }
    
    /**
     * Caches all reference options for a base-data-like field under refprops_<name> and returns
     * the default ones. Item-class and flex fields get fixed name and number options. Other base
     * data lists the exportable, non-attachment properties of the referenced type.
     */
    private List<ComboItem> cacheRefProps(IDataEntityProperty fldProperty) {
        String templateType = (String)getModel().getValue(FIELD_TEMPLATETYPE);
        List<ComboItem> dispComboList = new ArrayList<>();
        List<ComboItem> refItems = new ArrayList<>();
        if (fldProperty instanceof ItemClassProp || fldProperty instanceof FlexProp) {
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("名称", "ImportTemplatePlugin_14", BOS_IMPORT, new Object[0])), "name"));
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("编码", "ImportTemplatePlugin_15", BOS_IMPORT, new Object[0])), "number"));
            dispComboList.add(new ComboItem(new LocaleString(ResManager.loadKDString("名称", "ImportTemplatePlugin_14", BOS_IMPORT, new Object[0])), "name"));
            // The defaults are name for import templates, and name plus number for export
            // templates.
            if (TEMPLATETYPE_EXPT.equals(templateType)) {
                dispComboList
                        .add(new ComboItem(new LocaleString(ResManager.loadKDString("编码", "ImportTemplatePlugin_15", BOS_IMPORT, new Object[0])), "number"));
            }
        } else {
            BasedataEntityType type = (BasedataEntityType)((IBasedataField)fldProperty).getComplexType();
            for (IDataEntityProperty refProp : type.getProperties()) {
                // 附件属性不能作为引用属性
                if (refProp instanceof AttachmentProp || !(refProp instanceof IFieldHandle)
                    || !((IFieldHandle)refProp).isExportable()) {
                    continue;
                }
                LocaleString disp = refProp.getDisplayName();
                // A property without a display name shows its key as the caption.
                ComboItem refItem = new ComboItem(StringUtils.isNotBlank(disp) ? disp : new LocaleString(refProp.getName()),
                    refProp.getName());
                String nameProperty = type.getNameProperty();
                String numberProperty = type.getNumberProperty();
                if (refProp.getName().equals(nameProperty)) {
                    dispComboList.add(refItem);
                }
                // 引入模板默认显示名称，引出模板默认显示名称、编码
                if (TEMPLATETYPE_EXPT.equals(templateType) && refProp.getName().equals(numberProperty)) {
                    dispComboList.add(refItem);
                }
                refItems.add(refItem);
                // For a material field, when getMasteridType() is 2 and this is the masterid
                // property, the master's properties are added as materielKey.prop options.
                if (fldProperty instanceof MaterielProp && type.getMasteridType() == 2
                    && StringUtils.equals(type.getMasteridPropName(), refProp.getName())) {
                    refItems.addAll(handleMaterielProp(refProp));
                }
            }
        }

        getPageCache().put("refprops_" + fldProperty.getName(), SerializationUtils.toJsonString(refItems));
        return dispComboList;
    }
    
    /**
     * Caches the format options of a date, date-time or time field under exportformats_<name> and
     * returns the first one as the default. Other property types cache and return empty lists.
     */
    private List<ComboItem> cacheDateEptFormat(IDataEntityProperty fldProperty) {
        String templateType = (String)getModel().getValue(FIELD_TEMPLATETYPE);
        List<ComboItem> dispComboList = new ArrayList<>();
        List<ComboItem> refItems = new ArrayList<>();
        if (fldProperty instanceof DateProp) {
            refItems.add(new ComboItem(new LocaleString("YYYY-MM-dd"), "dateformat1"));
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("YYYY年MM月dd日", "ImportTemplatePlugin_37", BOS_IMPORT, new Object[0])), "dateformat2"));
            refItems.add(new ComboItem(new LocaleString("YYYY/MM/dd"), "dateformat3"));
            refItems.add(new ComboItem(new LocaleString("YY-MM/dd"), "dateformat4"));
            refItems.add(new ComboItem(new LocaleString("YYYY"), "dateformat5"));
            dispComboList.add(new ComboItem(new LocaleString("YYYY-MM-dd"), "dateformat1"));
        } else if (fldProperty instanceof DateTimeProp) {
            refItems.add(new ComboItem(new LocaleString("YYYY-MM-dd HH:mm:ss"), "dateformat6"));
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("YYYY年MM月dd日 HH时mm分ss秒", "ImportTemplatePlugin_38", BOS_IMPORT, new Object[0])), "dateformat7"));
            refItems.add(new ComboItem(new LocaleString("YY/MM/dd HH-mm-ss"), "dateformat8"));
            dispComboList.add(new ComboItem(new LocaleString("YYYY-MM-dd HH:mm:ss"), "dateformat6"));
        } else if (fldProperty instanceof TimeProp) {
            refItems.add(new ComboItem(new LocaleString("HH:mm:ss"), "dateformat9"));
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("HH时mm分ss秒", "ImportTemplatePlugin_39", BOS_IMPORT, new Object[0])), "dateformat10"));
            refItems.add(new ComboItem(new LocaleString("HH-mm-ss"), "dateformat11"));
            refItems.add(new ComboItem(new LocaleString("HH:mm"), "dateformat12"));
            refItems.add(new ComboItem(new LocaleString("mm:ss"), "dateformat13"));
            refItems.add(new ComboItem(new LocaleString("HH:mm:ssa"), "dateformat14"));
            dispComboList.add(new ComboItem(new LocaleString("HH:mm:ss"), "dateformat9"));
        }
        getPageCache().put("exportformats_" + fldProperty.getName(), SerializationUtils.toJsonString(refItems));
        return dispComboList;
    }
    
    /**
     * Lists the exportable, non-attachment properties of the material reference as
     * materielKey.prop options. The caption is fieldCaption.propCaption when both captions exist,
     * and the key path otherwise.
     */
    private List<ComboItem> handleMaterielProp(IDataEntityProperty materielProp) {
        BasedataEntityType type = (BasedataEntityType)((IBasedataField)materielProp).getComplexType();
        List<ComboItem> materielItems = new ArrayList<>();
        String materielName = materielProp.getName();
        LocaleString displayName = materielProp.getDisplayName();
        for (IDataEntityProperty refProp : type.getProperties()) {
            // 附件属性不能作为引用属性
            if (refProp instanceof AttachmentProp || !(refProp instanceof IFieldHandle)
                || !((IFieldHandle)refProp).isExportable()) {
                continue;
            }
            LocaleString name = refProp.getDisplayName();
            String appendName = materielName + "." + refProp.getName();
            // 解决多语言问题
            if (StringUtils.isNotBlank(displayName) && StringUtils.isNotBlank(name)) {
                appendName = displayName.toString() + "." + name.toString();
            }
            materielItems.add(new ComboItem(new LocaleString(appendName), materielName + "." + refProp.getName()));
        }
        return materielItems;
    }
    
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // An IOException raised while the download is prepared is logged. The move buttons first
        // require a business object to be chosen.
        try {
            switch (evt.getItemKey()) {
                case BTN_DOWNLOAD:
                    pushBillTemplate();
                    break;

                case BTN_MOVE_UP:
                    // 前移
                    if (!isSelectedRow()) {
                        break;
                    }
                    moveEntryUp();
                    break;
                case BTN_MOVE_DOWN:
                    // 后移
                    if (!isSelectedRow()) {
                        break;
                    }
                    moveEntryDown();
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            log.error(e);
        }
    }
    
    /**
     * Returns false and shows a tip when no business object is chosen; the row selection itself is
     * checked later.
     */
    private boolean isSelectedRow() {
        if (!isExistBizObj()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选中一行再进行操作。", "ImportTemplatePlugin_22", BOS_IMPORT, new Object[0]));
            return false;
        }
        return true;
    }
    
    // 获取业务对象
    private boolean isExistBizObj() {
        BasedataProp bizObjProp = (BasedataProp)this.getModel().getProperty(FIELD_BIZOBJ);
        DynamicObject bizObj = (DynamicObject)getModel().getValue(bizObjProp.getName());
        if (bizObj == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Moves the selected rows up, after refusing id and pid rows, an entry node moved ahead of the
     * header fields, and a sub-entry node moved ahead of its parent's fields. In query import
     * templates, a header field right after an entity's id row crosses into the previous entity's
     * header. Otherwise moveentryup runs, unless a selected row sits just below an id or pid row.
     */
    private void moveEntryUp() {
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        int[] rowsIndex = proxy.getEntryState(TREEENTRYENTITY).getSelectedRows();
        // Sorting makes the first element the lowest selected row.
        Arrays.sort(rowsIndex);
        if (isRowIdOrPid(rowsIndex)) {
            return;
        }
        if (isBillHead(rowsIndex)) {
            return;
        }
        if (isSubEntry(rowsIndex)) {
            return;
        }
        String bizNumber = String.valueOf(getModel().getValue(FIELD_BIZOBJ_ID));
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizNumber);
        boolean isImport = TEMPLATETYPE_IMPT.equalsIgnoreCase(String.valueOf(getModel().getValue(FIELD_TEMPLATETYPE)));
        if (mainEntityType instanceof QueryEntityType && isImport) {
            if (!isAllowMoveEntryUp(rowsIndex)) {
                return;
            }
            int index = getUpCrossEntityRowIndex(rowsIndex);
            if(index > -1){
                DynamicObject moveRow = moveQueryEntityEntryUp(rowsIndex, index);
                resetAcrossMoveRowStyles(moveRow, proxy, isImport, rowsIndex[0]);
                return;
            }
        }
        if(!isDownIdOrPidRow(rowsIndex)){
            getView().invokeOperation(OPERATION_MOVE_UP);
        }
    }
    
    private boolean isBillHead(int[] rowsIndex){
        // 上移操作，判断根实体的上移操作，不能越过billhead行(rows=2) 
        if (rowsIndex.length <= 0) {
            // An empty selection shows a tip and counts as blocked.
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选中一行再进行操作。", "ImportTemplatePlugin_22", BOS_IMPORT, new Object[0]));
            return true;
        }
        // Blocks the move when the row above the top selected row shares row 2's pid and the
        // selected row's key is in the cached entry set. Root rows and row 0 are not checked.
        int minRow = Arrays.stream(rowsIndex).min().getAsInt();
        Object curpid = getPid(minRow);
        // 根实体行或首行，不做判断
        if (Long.parseLong(curpid.toString()) == 0 || minRow == 0) {
            return false;
        }
        Object frontpid = getPid(minRow - 1);
        Object billHeadPid = getPid(2);
        String entityNumber = getFieldNumber(minRow);
        //收集存放的实体编码
        String entrystr = getPageCache().get("entryCollection");
        // Parses the cached set string, for example [entryA, entryB], back into keys.
        List<String> entryNumber = Arrays.asList(entrystr.substring(1, entrystr.length() -1).split(", "));

        // 单据体必须在单据头的后面
        if (frontpid.equals(billHeadPid) && entryNumber.contains(entityNumber)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("单据体必须在单据头之后。", "ImportTemplatePlugin_31", BOS_IMPORT, new Object[0]));
            return true;
        }
        return false;
    }
    
    private boolean isSubEntry(int[] rowsIndex){
        // 上移操作，子单据体不能移到父单据体字段之前
        int minRow = Arrays.stream(rowsIndex).min().getAsInt();
        // Blocks the move when the top selected row is a sub-entry node and the row above shares
        // its pid.
        Object curpid = getPid(minRow);
        // 根实体行或首行，不做判断
        if (Long.parseLong(curpid.toString()) == 0 || minRow == 0) {
            return false;
        }
        Object frontpid = getPid(minRow - 1);
        String entityNumber = getFieldNumber(minRow);
        //收集存放的实体编码
        String subEntrystr = getPageCache().get("subEntryCollection");
        List<String> subEntryNumber = Arrays.asList(subEntrystr.substring(1, subEntrystr.length() -1).split(", "));

        // 子单据体必须在父单据体字段之后
        if (frontpid.equals(curpid) && subEntryNumber.contains(entityNumber)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("子单据体必须在父单据体字段之后。", "ImportTemplatePlugin_33", BOS_IMPORT, new Object[0]));
            return true;
        }
        return false;
    }
    
    /**
     * Returns the row's pid, or Integer -1 when the row does not exist. Callers compare the result
     * with equals or through toString.
     */
    private Object getPid(int row) {
        DynamicObject rowdyn = getModel().getEntryRowEntity(TREEENTRYENTITY, row);
        if (rowdyn != null) {
            return rowdyn.get(FIELD_PID);
        }
        return -1;
    }
    
    /**
     * String.valueOf turns a null key into the text "null".
     */
    private String getFieldNumber(int rowIndex) {
        return String.valueOf(getModel().getValue(FIELD_ENTITYNUMBER, rowIndex));
    }
    
    /**
     * A cross-entity move needs at least one selected row, a lowest selected row above 2, and all
     * selected rows under the same parent.
     */
    private boolean isAllowMoveEntryUp(int[] rowsIndex) {
        IFormView view = getView();
        if (rowsIndex.length == 0) {
            view.showTipNotification(
                ResManager.loadKDString("请选中一行再进行操作。", "ImportTemplatePlugin_22", BOS_IMPORT, new Object[0]));
            return false;
        }
        int minRow = Arrays.stream(rowsIndex).min().getAsInt();
        // 最小编号行要大于2 (billhead(0) -> id(1) -> 插入)
        if (minRow <= 2) {
            view.showTipNotification(
                ResManager.loadKDString("选中行包含首行，无法上移。", "ImportTemplatePlugin_23", BOS_IMPORT, new Object[0]));
            return false;
        }
        Object pid = getPid(minRow);
        for (int index : rowsIndex) {
            if (!pid.equals(getPid(index))) {
                view.showTipNotification(
                    ResManager.loadKDString("不支持跨节点上移。", "ImportTemplatePlugin_24", BOS_IMPORT, new Object[0]));
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the first selected row whose row above is a billhead node, looking one row further
     * up when the row above is an id or pid row; otherwise -1. Example: billhead at 9, id at 10
     * and row 11 selected returns 11.
     */
    private int getUpCrossEntityRowIndex(int[] rowsIndex) {
        String entityNumber = "";
        int result = -1;
        for (int index : rowsIndex) {
            if (index > 1) {
                entityNumber = getFieldNumber(index - 1);
                if (FIELD_ID.equals(entityNumber) || entityNumber.endsWith("." + FIELD_ID) || entityNumber.endsWith("." + FIELD_PID)) {
                    entityNumber = getFieldNumber(index - 2);
                }
                if (BILL_HEAD.equals(entityNumber)) {
                    return index;
                }
            }
        }
        return result;
    }
    
    /**
     * 跨单据上移，当前实体向前移到billhead，调整到ID后，即实体第一项
     * @param rowsIndex
     * @param index
     * @return
     */
    private DynamicObject moveQueryEntityEntryUp(int[] rowsIndex, int index) {
        // Moves one header field to the end of the previous entity's header fields. Scanning
        // upward from the row above this entity's id, insertIndex keeps the latest row whose pid
        // differs from the row before it, until the previous billhead is reached. Example: id and
        // header fields 2..5, entry node 6, its field 7, root 8, billhead 9, id 10, moving 11:
        // insertIndex goes 9, 8, 7, 6, the scan stops at 2, and the row lands at 6 with seq 7.
        int insertIndex = -1;
        int billHeadIndex = -1;
        int startIndex = index;
        String pId = "";
        DynamicObject resultRow = null;

        // With several rows selected, index advances to the end of the contiguous run that starts
        // at the first selected row. The other selected rows go through the ordinary
        // moveEntryRowsUp before the cross move.
        if (rowsIndex.length > 1) {
            for (int i = 0; i < rowsIndex.length - 1; i++) {
                if (rowsIndex[i] + 1 == rowsIndex[i + 1]) {
                    index++;
                } else {
                    break;
                }
            }
            int[] moveIndex = Arrays.copyOfRange(rowsIndex, 1, rowsIndex.length);
            getModel().moveEntryRowsUp(TREEENTRYENTITY, moveIndex);
        }
        DynamicObjectCollection collection = getModel().getEntryEntity(TREEENTRYENTITY);
        for (int i = startIndex - 2; i > 0; i--) {
            pId = collection.get(i).getString(FIELD_PID);
            DynamicObject preRow = collection.get(i - 1);
            // 单据跨越边界判断，目标行位于根实体（根实体不能跨越单据体）
            if (!pId.equals(preRow.getString(FIELD_PID))) {
                if (pId.equals(preRow.getString(FIELD_ID)) && BILL_HEAD.equals(preRow.getString(FIELD_ENTITYNUMBER))) {
                    billHeadIndex = i - 1;
                    // 跨越单据头，获取当前实体编码，查看目标单据体中是否存在，只校验非跨单据的字段
                    DynamicObject moveRow = collection.get(index);
                    Map<String, String> curEntity = getEntityNumber(index, collection);
                    Map<String, String> moveToEntity = getEntityNumber(insertIndex, collection);
                    // The move is refused when the target root already lists a row with the same
                    // key.
                    if (isExistPropNumber(collection, moveRow.getString(FIELD_ENTITYNUMBER), StringUtils.split(moveToEntity.get(FIELD_ENTITYNUMBER), ".")[0])) {
                        this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("目标实体已存在字段“%s”。", "ImportTemplatePlugin_27", BOS_IMPORT,
                                new Object[0]),
                                moveRow.getString(FIELD_ENTITYNUMBER)));
                        return resultRow;
                    }
                    // 跨单据移动后，移回源单据时清除跨单据信息，否则记录源单据信息
                    handleSourceEntityField(moveRow, curEntity, moveToEntity);
                    // The moved row takes the target billhead's id as pid and insertIndex+1 as
                    // seq. Each row it passes gets seq equal to its new 1-based position.
                    moveRow.set(FIELD_SEQ, insertIndex + 1);
                    moveRow.set(FIELD_PID, pId);
                    while (index > insertIndex) {
                        DynamicObject tempRow = collection.get(index - 1);
                        tempRow.set(FIELD_SEQ, index + 1);
                        Collections.swap(collection, index - 1, index);
                        index--;
                        resultRow = collection.get(index);
                    }
                    // The swapped collection is written back to the model's entry cache.
                    getModel().updateEntryCache(collection);
                    break;
                }
                // 当前位置记下，继续向前查看是否已经遍历到单据头
                insertIndex = i;
            }
        }
        // Reaching the top without finding a billhead boundary moves nothing and shows a tip.
        if (billHeadIndex == -1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("移动其他属性不能改变内码属性的位置。", "ImportTemplatePlugin_17", BOS_IMPORT,
                    new Object[0]));
        }
        return resultRow;
    }

    /**
     * Groups row keys under the root row that precedes them (pid null or 0) and tests whether the
     * group of moveToMainEntity contains propNumber. Example: rows demo_a, billhead, id, f give
     * demo_a → [billhead, id, f], so f counts as already present in demo_a.
     */
    private boolean isExistPropNumber(DynamicObjectCollection collection, String propNumber, String moveToMainEntity){
        Map<String, List<String>> entityTreeMap = new HashMap<>();
        String entityNumber = "";
        String mainEntityNumber = "";
        for(DynamicObject row : collection){
            entityNumber = row.getString(FIELD_ENTITYNUMBER);
            if(StringUtils.isNotBlank(entityNumber)){
                if(row.get(FIELD_PID) == null || row.getLong(FIELD_PID) == 0L){
                    mainEntityNumber = entityNumber;
                    entityTreeMap.put(entityNumber, new ArrayList<>());
                }else{
                    entityTreeMap.get(mainEntityNumber).add(entityNumber);
                }
            }
        }
        return entityTreeMap.containsKey(moveToMainEntity) && entityTreeMap.get(moveToMainEntity).contains(propNumber);
    }
    
    /**
     * A row that already came from another entity loses its source when moved back to that entity,
     * and otherwise keeps it. A row leaving its own entity records curRoot.billhead as source
     * entity and "curName.<header caption>" as source name.
     */
    private void handleSourceEntityField(DynamicObject moveRow, Map<String, String> curEntity,
        Map<String, String> moveToEntity) {
        String sourceEntity = moveRow.getString(FIELD_SOURCE_ENTITY);
        if (StringUtils.isNotBlank(sourceEntity)) {
            String sourceNumber = StringUtils.split(sourceEntity, ".")[0];
            // 目标单据
            if (StringUtils.equals(moveToEntity.get(FIELD_ENTITYNUMBER), sourceNumber)) {
                moveRow.set(FIELD_SOURCE_ENTITY, "");
                moveRow.set(FIELD_SOURCE_NAME, "");
            }
            return;
        }
        // 原始单据名称
        sourceEntity = curEntity.get(FIELD_ENTITYNUMBER) + "." + BILL_HEAD;
        moveRow.set(FIELD_SOURCE_ENTITY, sourceEntity);
        moveRow.set(FIELD_SOURCE_NAME, curEntity.get(FIELD_ENTITYNAME) + "." + RES_BILLHEAD_NAME);
    }

    /**
     * Mirrors moveEntryUp. It refuses id and pid rows, row 1 as the lowest selected row, and a
     * parent entry field moved below a following sub-entry node. In query import templates, the
     * last header field of an entity crosses into the next entity's header; otherwise
     * moveentrydown runs.
     */
    private void moveEntryDown() {
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        int[] rowsIndex = proxy.getEntryState(TREEENTRYENTITY).getSelectedRows();
        Arrays.sort(rowsIndex);
        if (isRowIdOrPid(rowsIndex)) {
            return;
        }
        if (selectRowIsBillHead(rowsIndex)) {
            return;
        }
        if (selectRowIsEntry(rowsIndex)) {
            return;
        }
        String bizNumber = String.valueOf(getModel().getValue(FIELD_BIZOBJ_ID));
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizNumber);
        boolean isImport = TEMPLATETYPE_IMPT.equalsIgnoreCase(String.valueOf(getModel().getValue(FIELD_TEMPLATETYPE)));
        if (mainEntityType instanceof QueryEntityType && isImport) {
            if (!isAllowMoveEntryDown(rowsIndex)) {
                return;
            }
            int index = getDownCrossEntityRowIndex(rowsIndex);
            if (index > -1) {
                DynamicObject moveRow = moveQueryEntityEntryDown(rowsIndex, index);
                resetAcrossMoveRowStyles(moveRow, proxy, isImport, rowsIndex[rowsIndex.length - 1] - 1);
                return;
            }
        }
        getView().invokeOperation(OPERATION_MOVE_DOWN);
    }
    
    private boolean selectRowIsBillHead(int[] rowsIndex) {
        // 下移操作，单据头行不可移动
        if (rowsIndex.length <= 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选中一行再进行操作。", "ImportTemplatePlugin_22", BOS_IMPORT, new Object[0]));
            return true;
        }
        // On the sorted selection, binarySearch returns 0 only when row 1 is the lowest selected
        // row.
        if (Arrays.binarySearch(rowsIndex, 1) == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("单据头不可以移动。", "ImportTemplatePlugin_32", BOS_IMPORT, new Object[0]));
            return true;
        }
        return false;
    }
    
    /**
     * Blocks the move when the row below the last selected row is a sub-entry node sharing its
     * pid. A nonexistent next row gives -1 and allows the move.
     */
    private boolean selectRowIsEntry(int[] rowsIndex) {
        // 下移操作，父单据体字段不能移到子单据体之后
        int maxRow = Arrays.stream(rowsIndex).max().getAsInt();
        Object curpid = getPid(maxRow);
        Object nextpid = getPid(maxRow + 1);
        
        // 下一行不存在，不做判断
        if (Long.parseLong(nextpid.toString()) == -1) {
            return false;
        }

        String entityNumber = getFieldNumber(maxRow + 1);
        //收集存放的实体编码
        String subEntrystr = getPageCache().get("subEntryCollection");
        List<String> subEntryNumber = Arrays.asList(subEntrystr.substring(1, subEntrystr.length() -1).split(", "));

        // 父单据体必须在子单据体之前
        if (nextpid.equals(curpid) && subEntryNumber.contains(entityNumber)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("父单据体字段必须在子单据体之前。", "ImportTemplatePlugin_34", BOS_IMPORT, new Object[0]));
            return true;
        }
        return false;
    }
    
    /**
     * The last row cannot move down, and every selected row must share the last selected row's
     * pid.
     */
    private boolean isAllowMoveEntryDown(int[] rowsIndex) {
        if (rowsIndex.length <= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选中一行再进行操作。", "ImportTemplatePlugin_22", BOS_IMPORT, new Object[0]));
            return false;
        }
        IDataModel model = getModel();
        int maxRow = Arrays.stream(rowsIndex).max().getAsInt();
        int rowCount = model.getEntryRowCount(TREEENTRYENTITY);
        // 选中行不能是最后一行
        if (maxRow >= rowCount - 1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("选中行包含末行，无法下移。", "ImportTemplatePlugin_25", BOS_IMPORT, new Object[0]));
            return false;
        }
        // 选中行的PID必须相等
        Object pid = getPid(maxRow);
        for (int index : rowsIndex) {
            if (!pid.equals(getPid(index))) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("不支持跨节点下移。", "ImportTemplatePlugin_26", BOS_IMPORT, new Object[0]));
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the target for an entity's last header field: the next entity's billhead row, or the
     * row after it when that row is an id or pid row. It returns -1 when the last selected row is
     * a root, its parent is not a billhead, or the next row has the same pid. Example: header
     * fields 2..5, entry node 6, next billhead 9, its id 10; selecting 5 returns 10.
     */
    private int getDownCrossEntityRowIndex(int[] rowsIndex) {
        IDataModel model = getModel();
        int index = -1;
        int maxRow = Arrays.stream(rowsIndex).max().getAsInt();
        // 根实体PID为0，直接返回不能跨单据
        DynamicObjectCollection collection = model.getEntryEntity(TREEENTRYENTITY);
        DynamicObject maxRowDy = collection.get(maxRow);
        int preRow = maxRow - 1;

        if (maxRowDy.get(FIELD_PID) == null || maxRowDy.getLong(FIELD_PID) == 0) {
            return index;
        }
        while (preRow >= 0) {
            // Finds the parent row above the selection; a parent other than a billhead ends the
            // method with -1.
            if (maxRowDy.get(FIELD_PID).equals(collection.get(preRow).get(FIELD_ID))) {
                if (BILL_HEAD.equals(model.getValue(FIELD_ENTITYNUMBER, preRow))) {
                    break;
                }
                return index;
            }
            preRow--;
        }
        DynamicObject nextRowDy = null;
        if (maxRow + 1 < collection.size()) {
            nextRowDy = collection.get(maxRow + 1);
        }
        if (maxRowDy == null || nextRowDy == null || maxRowDy.get(FIELD_PID).equals(nextRowDy.get(FIELD_PID))) {
            return index;
        }
        String entityNumber = "";
        while (maxRow < collection.size()) {
            if (BILL_HEAD.equals(model.getValue(FIELD_ENTITYNUMBER, maxRow + 1))) {
                index = maxRow + 1;
                entityNumber = String.valueOf(model.getValue(FIELD_ENTITYNUMBER, index + 1));
                if (FIELD_ID.equals(entityNumber) || entityNumber.endsWith("." + FIELD_ID) || entityNumber.endsWith("." + FIELD_PID)) {
                    index++;
                }
                return index;
            }
            maxRow++;
        }
        return index;
    }
    
    /**
     * Carries the last selected row down to index, directly after the target entity's id row. A
     * key already present in the target root is refused. Otherwise handleSourceEntityField records
     * the source, pid and seq follow the row at index, and each passed row gets seq equal to its
     * new 1-based position.
     */
    private DynamicObject moveQueryEntityEntryDown(int[] rowsIndex, int index) {
        DynamicObject resultRow = null;
        // 先把要移动的最后一行移到中间行[index处]
        int moveLength = rowsIndex.length;
        if (moveLength > 1) {
            // moveLength shrinks over the contiguous run that ends at the last selected row. The
            // first moveLength selected rows go through moveEntryRowsDown before the cross move.
            for (int i = rowsIndex.length - 1; i > 0; i--) {
                if (rowsIndex[i] - 1 == rowsIndex[i - 1]) {
                    moveLength = i - 1;
                } else {
                    break;
                }
            }
            getModel().moveEntryRowsDown(TREEENTRYENTITY, Arrays.copyOfRange(rowsIndex, 0, moveLength));
        }
        DynamicObjectCollection collection = getModel().getEntryEntity(TREEENTRYENTITY);
        int moveIndex = Arrays.stream(rowsIndex).max().getAsInt();
        DynamicObject moveRow = collection.get(moveIndex);
        Map<String, String> curEntity = getEntityNumber(moveIndex, collection);
        Map<String, String> moveToEntity = getEntityNumber(index, collection);
        if (isExistPropNumber(collection, moveRow.getString(FIELD_ENTITYNUMBER), StringUtils.split(moveToEntity.get(FIELD_ENTITYNUMBER), ".")[0])) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("目标实体已存在字段“%s”。", "ImportTemplatePlugin_27", BOS_IMPORT,
                            new Object[0]),
                    moveRow.getString(FIELD_ENTITYNUMBER)));
            return resultRow;
        }
        handleSourceEntityField(moveRow, curEntity, moveToEntity);
        moveRow.set(FIELD_PID, collection.get(index).get(FIELD_PID));
        moveRow.set(FIELD_SEQ, index + 1);
        DynamicObject nextRow = null;
        while (moveIndex < index) {
            nextRow = collection.get(moveIndex + 1);
            nextRow.set(FIELD_SEQ, moveIndex + 1);
            Collections.swap(collection, moveIndex, moveIndex + 1);
            moveIndex++;
            resultRow = collection.get(moveIndex);
        }
        getModel().updateEntryCache(collection);
        return resultRow;
    }
    
    /**
     * Walks up from index to the nearest billhead row and returns the key and name of the root row
     * just above it. When no billhead is found above row 0, the map is empty.
     */
    private Map<String, String> getEntityNumber(int index, DynamicObjectCollection collection) {
        Map<String, String> entityMap = new HashMap<>(2);
        while (index > 0) {
            String curEntityNum = collection.get(index).getString(FIELD_ENTITYNUMBER);
            if (StringUtils.equals(curEntityNum, BILL_HEAD)) {
                DynamicObject entityDyn = collection.get(index - 1);
                entityMap.put(FIELD_ENTITYNUMBER, entityDyn.getString(FIELD_ENTITYNUMBER));
                entityMap.put(FIELD_ENTITYNAME, entityDyn.getString(FIELD_ENTITYNAME));
                break;
            }
            index--;
        }
        return entityMap;
    }
    
    /**
     * After a cross move, reapplies enable states for every row and re-evaluates parent tick
     * states from the row at preIndex and from the moved row at seq-1. It then refreshes the grid
     * and focuses the moved row. A null row, from a refused move, does nothing.
     */
    private void resetAcrossMoveRowStyles(DynamicObject moveRow, IClientViewProxy proxy, boolean isImportTemplate, int preIndex) {
        if (moveRow == null) {
            return;
        }
        int moveRowIndex = moveRow.getInt(FIELD_SEQ) - 1;
        resetCustomStyles(getModel(), null, null, isImportTemplate);
        //重置前移的字段联动关系
        DynamicObject preRow = getModel().getEntryRowEntity(TREEENTRYENTITY, preIndex);
        boolean preIsImport = preRow.getBoolean(FIELD_ISIMPORT);
        boolean preIsMustInput = preRow.getBoolean(FIELD_ISMUSTINPUT);
        checkParent(getModel(), proxy, FIELD_ISIMPORT, preIsImport, preIndex);
        checkParent(getModel(), proxy, FIELD_ISMUSTINPUT, preIsMustInput, preIndex);
        //重置后移的字段联动关系
        boolean isImport = moveRow.getBoolean(FIELD_ISIMPORT);
        boolean isMustInput = moveRow.getBoolean(FIELD_ISMUSTINPUT);
        checkParent(getModel(), proxy, FIELD_ISIMPORT, isImport, moveRowIndex);
        checkParent(getModel(), proxy, FIELD_ISMUSTINPUT, isMustInput, moveRowIndex);
        this.getView().updateView(TREEENTRYENTITY);
        focusMoveRow(moveRow, proxy, moveRowIndex);
    }

    /**
     * Focuses the moved row through its parent row, found by scanning upward for the id that
     * equals its pid, then selects the moved row.
     */
    private void focusMoveRow(DynamicObject moveRow, IClientViewProxy proxy, int moveRowIndex) {
        String pid = moveRow.getString(FIELD_PID);
        DynamicObjectCollection collection = getModel().getEntryEntity(TREEENTRYENTITY);
        TreeEntryGrid grid = (TreeEntryGrid)this.getControl(TREEENTRYENTITY);
        for (int i = moveRowIndex; i > 0; i--) {
            if (StringUtils.equals(pid, collection.get(i).getString(FIELD_ID))) {
                grid.focus(i, moveRowIndex);
            }
        }
        proxy.getEntryState(TREEENTRYENTITY).selectRow(moveRowIndex);
    }
    
    /**
     * buildFldTreeNode keys id and pid rows as id, entry.id or entry.pid; any such selected row
     * blocks the move.
     */
    private boolean isRowIdOrPid(int[] rowsIndex) {
        IDataModel model = getModel();
        String entityNumber = "";
        for (int index : rowsIndex) {
            entityNumber = String.valueOf(model.getValue(FIELD_ENTITYNUMBER, index));
            if (FIELD_ID.equals(entityNumber) || entityNumber.endsWith("." + FIELD_ID) || entityNumber.endsWith("." + FIELD_PID)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("内码属性不能上下移动。", "ImportTemplatePlugin_16", BOS_IMPORT, new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks an ordinary move up when a selected row sits just below an id or pid row, since
     * moving up would swap it above that row.
     */
    private boolean isDownIdOrPidRow(int[] rowsIndex) {
        String entityNumber = "";
        for (int index : rowsIndex) {
            if (index > 0) {
                entityNumber = (String)getModel().getValue(FIELD_ENTITYNUMBER, index - 1);
                if (FIELD_ID.equals(entityNumber) || entityNumber.endsWith("." + FIELD_ID) || entityNumber.endsWith("." + FIELD_PID)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("移动其他属性不能改变内码属性的位置。", "ImportTemplatePlugin_17", BOS_IMPORT, new Object[0]));
                    return true;
                }
            }
        }
        return false;
    }
    
    // 检查引入字段的属性
    private boolean checkProperty() {
        // Runs after a successful save. It collects base-data rows whose flag is on but which lack
        // reference properties: for import, neither an import nor an export property; for export,
        // no export property. If any are found, a tip starting with the save-success text is shown
        // and false is returned, so afterDoOperation hides the standard message. Example: rows X
        // then Y give “Y”“X” followed by the explanation.
        IDataModel model = getModel();
        String templatetype = (String)model.getValue(FIELD_TEMPLATETYPE);
        if (StringUtils.isBlank(templatetype)) {
            return true;
        }
        DynamicObjectCollection dyncol = model.getEntryEntity(TREEENTRYENTITY);
        StringBuilder tips = new StringBuilder();
        for (DynamicObject dyn : dyncol) {
            String importprop = dyn.getString(FIELD_IMPORTPROP);
            String exportpropname = dyn.getString(EXPORTPROPNAME);
            boolean basedataImport = dyn.getBoolean(FIELD_ISIMPORT) && dyn.getBoolean(FIELD_ISBASEDATA);
            if (basedataImport && TEMPLATETYPE_IMPT.equalsIgnoreCase(templatetype) && StringUtils.isBlank(importprop)
                && StringUtils.isBlank(exportpropname)) {
                if (tips.length() > 0) {
                    tips.insert(0, '“' + dyn.getString(FIELD_ENTITYNAME) + '”');
                } else {
                    tips.append('“').append(dyn.getString(FIELD_ENTITYNAME)).append('”')
                        .append(ResManager.loadKDString(
                            "字段设置了允许引入，但没有设置引入属性或引出属性，将按默认编码和名称处理。", "ImportTemplatePlugin_19", BOS_IMPORT,
                            new Object[0]));
                }
            }
            if (basedataImport && TEMPLATETYPE_EXPT.equalsIgnoreCase(templatetype)
                && StringUtils.isBlank(exportpropname)) {
                if (tips.length() > 0) {
                    tips.insert(0, '“' + dyn.getString(FIELD_ENTITYNAME) + '”');
                } else {
                    tips.append('“').append(dyn.getString(FIELD_ENTITYNAME)).append('”')
                        .append(ResManager.loadKDString(
                            "字段设置了允许引出，但没有设置引出属性，将按默认引出编码和名称处理。", "ImportTemplatePlugin_20", BOS_IMPORT,
                            new Object[0]));
                }
            }
        }
        if (tips.length() > 0) {
            tips.insert(0, ResManager.loadKDString("保存成功。", "ImportTemplatePlugin_21", BOS_IMPORT, new Object[0]));
            this.getView().showTipNotification(tips.toString());
            return false;
        }
        return true;
    }
    
    // 下载Excel模板
    private void pushBillTemplate() throws IOException {
        // Downloads the Excel template of the saved template. It refuses when no business object
        // is chosen or the template is unsaved, checks the enabled plugins, and then points the
        // browser at form/export.do.
        BasedataProp bizObjProp = (BasedataProp)this.getModel().getProperty(FIELD_BIZOBJ);
        DynamicObject bizobj = (DynamicObject)getModel().getValue(bizObjProp.getName());
        if (bizobj == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("找不到业务对象。", "ImportTemplatePlugin_18", BOS_IMPORT, new Object[0]));
            return;
        }
        String billFormId = bizobj.getString(bizObjProp.getNumberProp());
        LocalDate now = LocalDate.now();
        if (!StringUtils.isBlank(billFormId)) {
            // 业务对象 EntityMetadata实体
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
            DynamicObject templateData = null;
            Long tId = (Long)getModel().getDataEntity().getPkValue();
            // A template that has not been saved has no positive id to pass to the export.
            if (tId == null || tId <= 0) {
                this.getView().showTipNotification(RES_SAVE_TEMPLATE);
                return;
            }
            String ctxPath = RequestContext.get().getClientFullContextPath();
            if (tId > 0) {
                templateData = BusinessDataServiceHelper.loadSingle(tId, "bos_importtemplate");
            }
            String fileName = RES_TEMPLATE_PREFIX;
            if (templateData != null) {
                // The file name is the template prefix plus the saved template's name, falling
                // back to the entity's display name.
                fileName = fileName + templateData.get("name");
            } else {
                fileName = fileName + mainEntityType.getDisplayName();
            }
            String errMsg = checkPlugin(templateData);
            if (StringUtils.isNotBlank(errMsg)) {
                getView().showErrorNotification(errMsg);
                return;
            }
            // Spaces become underscores before the name is URL-encoded.
            fileName = fileName.replaceAll(" ", "_");
            // The file name ends with _MMDD.xlsx from today's date; for example, the 5th of March
            // gives _0305.xlsx. It is UTF-8 encoded into the query string.
            getView().download(ctxPath + (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?" + "templateid="
                + tId + "&formid=" + billFormId + "&filename="
                + URLEncoder.encode(fileName + "_" + String.format("%02d", now.getMonthValue())
                    + String.format("%02d", now.getDayOfMonth()) + ".xlsx", "UTF-8")
                + "&extenddata=&routeappid=" + getView().getFormShowParameter().getServiceAppId() + "&a=t");
            getView().sendFormAction(getView());
        } else {
            this.getView().showTipNotification(RES_BIZOBJ_NOT_FOUND);
        }
    }
    
    // 检查插件是否可以实例化
    private String checkPlugin(DynamicObject templateData) {
        // Tries to instantiate each enabled plugin class listed in the template's plugin JSON. The
        // first failure is logged and returned as a message naming that class. No template, or no
        // plugin list, gives an empty string.
        if (templateData != null) {
            String plugins = templateData.getString(PLUGIN);
            List<Plugin> pluginList = JSONObject.parseArray(plugins, Plugin.class);
            if (pluginList == null) {
                return "";
            }
            String curPlugin = "";
            try {
                for (Plugin plugin : pluginList) {
                    if (!plugin.isEnabled()) {
                        continue;
                    }
                    curPlugin = plugin.getClassName();
                    TypesContainer.createInstance(curPlugin);
                }
            } catch (Exception e) {
                log.error(e);
                return String.format(
                    ResManager.loadKDString("模板插件%s无法实例化，请检查插件。", "ImportTemplatePlugin_30", BOS_IMPORT, new Object[0]),
                    curPlugin);
            }
        }
        return "";
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // After the ordinary move operations, per-row enable states are reapplied. For other
        // operations, a successful save or saveandnew runs checkProperty.
        if (OPERATION_MOVE_UP.equalsIgnoreCase(evt.getOperateKey())
            || OPERATION_MOVE_DOWN.equalsIgnoreCase(evt.getOperateKey())) {
            // 移动操作后重置行样式
            IDataModel model = getModel();
            boolean isImport = TEMPLATETYPE_IMPT.equals(model.getValue(FIELD_TEMPLATETYPE));
            resetCustomStyles(model, null, null, isImport);
        } else {
            OperationResult opResult = evt.getOperationResult();
            // Failed operations, and operations without a result, are left alone.
            if (opResult == null || !opResult.isSuccess()) {
                return;
            }
            FormOperate formOp = (FormOperate)evt.getSource();
            if ("saveandnew".equals(formOp.getOption().getVariables().get("orioperationkey"))
                || "save".equals(formOp.getOperateKey())) {
                if (!checkProperty()) {
                    // When checkProperty has shown its own tip, the standard operation message is
                    // suppressed.
                    opResult.setShowMessage(false);
                }
            }
        }
    }
    
    /**
     * Older tree builder. Unlike buildBillTreeFieldsExt, it writes without beginInit/endInit,
     * restores no saved ids, and takes the saved order directly as currSort.
     */
    @Deprecated
    public void buildBillTreeFields(IDataModel model, IClientViewProxy proxy, String number, boolean isIncludePKField,
        boolean isOnlyPhysicsField, Set<String> currSort) {
        model.deleteEntryData(TREEENTRYENTITY);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        List<MainEntityType> entityTypes = new ArrayList<>();
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType)mainType;
            entityTypes.add(queryType.getMainEntityType());
            entityTypes.addAll(queryType.getAllJoinEntityType());
        } else {
            entityTypes.add(mainType);
        }
        for (MainEntityType mainEntityType : entityTypes) {
            buildFldTreeRow(model, proxy, mainEntityType, isIncludePKField, isOnlyPhysicsField, currSort);
        }
        TreeEntryGrid grid = (TreeEntryGrid)this.getControl(TREEENTRYENTITY);
        grid.setCollapse(false);
    }
    
    /**
     * Builds one root and its entities in metadata order and returns whether every entity node had
     * all its fields must-input. Only link entities are skipped here, and properties are sorted
     * before the node row is created.
     */
    @Deprecated
    public boolean buildFldTreeRow(IDataModel model, IClientViewProxy proxy, MainEntityType mainType,
        boolean isIncludePKField, boolean isOnlyPhysicsField, Set<String> currSort) {
        // ①. 构建根实体
        boolean isAllCheck = true;
        List<EntityItem<?>> newItems = filterEntityItems(model, mainType);
        List<ControlAp<?>> aps = getFormMetadata(mainType.getName());
        Integer[] pRow = {model.createNewEntryRow(TREEENTRYENTITY), null};
        entityIndexMapping.put(mainType.getName(), pRow);
        model.setValue(FIELD_ENTITYNAME, mainType.getDisplayName().toString(), pRow[0]);
        model.setValue(FIELD_ENTITYNUMBER, mainType.getName(), pRow[0]);
        model.setValue(FIELD_ISFIELD, Boolean.FALSE, pRow[0]);
        getView().setEnable(Boolean.FALSE, pRow[0], new String[] {FIELD_IMPORTPROP, EXPORTPROPNAME});
        int row = -1;
        for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
            EntityType entityType = entry.getValue();
            // 关联实体不加入树表
            if (entityType instanceof LinkEntryType) {
                continue;
            }
            // ①. 构建根实体
            String entityNodeId = entityType.getName();
            String entityNodeName = "";
            if (entityType instanceof MainEntityType) {
                entityNodeName = RES_BILLHEAD_NAME;
                entityNodeId = BILL_HEAD;
            } else if (entityType.getDisplayName() != null) {
                entityNodeName = entityType.getDisplayName().toString();
            }
            // ②. 把根实体下的字段都放到实体集合里面
            List<IDataEntityProperty> properties = entityType.getFields()
                .values()
                .stream()
                .filter(prop -> entityType instanceof QueryEntityType && !(prop instanceof JoinProperty)
                    || isPropertyImport(newItems, prop))
                .collect(Collectors.toList());
            // ③. 根据form定义的顺序进行排序实体下的字段
            sortProperties(properties, aps, currSort, entry.getValue());
            // ③. 填充实体行数据
            IDataEntityType parentType = entityType.getParent();
            pRow = entityIndexMapping.get(parentType != null ? parentType.getName() : entityType.getName());
            // Reuses a node row left by an earlier entity that had no fields.
            if (row < 0) {
                row = model.insertEntryRow(TREEENTRYENTITY, pRow[0]);
            }
            // ④. 填充全字段行数据,并收集子节点的pid
            boolean isAllChildrenCheck = true;
            if (!properties.isEmpty()) {
                int[] rows = model.batchInsertEntryRow(TREEENTRYENTITY, row, properties.size());
                int i = 0;
                for (IDataEntityProperty property : properties) {
                    if (!buildFldTreeNode(model, property, rows[i], mainType, null)) {
                        isAllChildrenCheck = false;
                    }
                    i++;
                }
                getView().setEnable(Boolean.FALSE, row, new String[] {FIELD_IMPORTPROP, EXPORTPROPNAME});
                model.setValue(FIELD_ENTITYNAME, entityNodeName, row);
                model.setValue(FIELD_ENTITYNUMBER, entityNodeId, row);
                model.setValue(FIELD_ISFIELD, Boolean.FALSE, row);
                // ⑤. 根据子节点就判断是否填充
                if (isAllChildrenCheck) {
                    model.setValue(FIELD_ISMUSTINPUT, Boolean.TRUE, row);
                    model.setValue(FIELD_ISIMPORT, Boolean.TRUE, row);
                } else {
                    isAllCheck = false;
                }
                // 记录实体与其行号的映射
                if (!entityIndexMapping.containsKey(entry.getKey())) {
                    entityIndexMapping.put(entry.getKey(), new Integer[] {row, rows[rows.length - 1]});
                }
                row = -1;
            }
        }
        // A leftover node row from a last entity without fields is removed.
        if (row > 0) {
            model.deleteEntryRow(TREEENTRYENTITY, row);
        }
        if (isAllCheck) {
            model.setValue(FIELD_ISMUSTINPUT, Boolean.TRUE, pRow[0]);
            model.setValue(FIELD_ISIMPORT, Boolean.TRUE, pRow[0]);
        }
        return isAllCheck;
    }
}
