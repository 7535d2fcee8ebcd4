// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form;

public interface IClientViewProxy {
    
    void addAction(String action, Object param);
    
    EntryState getEntryState(String entryKey);
    
    /** The rows selected in an entry grid. */
    class EntryState {
        
        private int[] selectedRows = new int[0];
        
        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
        
        public void setSelectedRows(int... selectedRows) {
            this.selectedRows = selectedRows;
        }
        
        public void selectRow(int row) {
            selectedRows = new int[] {row};
        }
    }
}
