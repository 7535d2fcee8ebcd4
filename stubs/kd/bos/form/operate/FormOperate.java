// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form.operate;

import java.util.Map;

public class FormOperate {
    
    private final String operateKey;
    
    private final OperateOption option;
    
    public FormOperate(String operateKey, Map<String, String> variables) {
        this.operateKey = operateKey;
        this.option = new OperateOption(variables);
    }
    
    public String getOperateKey() {
        return operateKey;
    }
    
    public OperateOption getOption() {
        return option;
    }
    
    public static class OperateOption {
        
        private final Map<String, String> variables;
        
        public OperateOption(Map<String, String> variables) {
            this.variables = variables;
        }
        
        public Map<String, String> getVariables() {
            return variables;
        }
    }
}
