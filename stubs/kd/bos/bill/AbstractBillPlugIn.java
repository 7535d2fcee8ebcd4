// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * The base of a bill form's plug-in: the host gives it its view, then calls its events.
 */
public class AbstractBillPlugIn {
    
    private FormView view;
    
    public void setView(FormView view) {
        this.view = view;
    }
    
    public IDataModel getModel() {
        return view.getModel();
    }
    
    public IFormView getView() {
        return view;
    }
    
    public PageCache getPageCache() {
        return view.getPageCache();
    }
    
    public Control getControl(String key) {
        return view.getControl(key);
    }
    
    public void addClickListeners(String... keys) {
        view.addListeners(keys);
    }
    
    public void addItemClickListeners(String... keys) {
        view.addListeners(keys);
    }
    
    public void registerListener(EventObject e) {
    }
    
    public void afterCreateNewData(EventObject e) {
    }
    
    public void afterLoadData(EventObject e) {
    }
    
    public void afterCopyData(EventObject e) {
    }
    
    public void afterBindData(EventObject e) {
    }
    
    public void click(EventObject e) {
    }
    
    public void beforeItemClick(BeforeItemClickEvent e) {
    }
    
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }
    
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }
    
    public void closedCallBack(ClosedCallBackEvent e) {
    }
    
    public void beforeImportData(BeforeImportDataEventArgs e) {
    }
    
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }
    
    public void propertyChanged(PropertyChangedArgs e) {
    }
}
