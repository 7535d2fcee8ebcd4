// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    
    IDataModel getModel();
    
    Control getControl(String key);
    
    IFormView getParentView();
    
    PageCache getPageCache();
    
    FormShowParameter getFormShowParameter();
    
    Object getService(Class<?> type);
    
    void setVisible(Boolean visible, String... keys);
    
    void setEnable(Boolean enable, String... keys);
    
    void setEnable(Boolean enable, int row, String... keys);
    
    void showForm(FormShowParameter parameter);
    
    void showErrorNotification(String message);
    
    void showTipNotification(String message);
    
    void updateView(String key);
    
    void invokeOperation(String operationKey);
    
    void download(String url);
    
    void sendFormAction(IFormView view);
}
