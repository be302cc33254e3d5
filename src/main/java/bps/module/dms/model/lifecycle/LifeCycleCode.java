/*
 * Two life-cycle kinds, each carrying a display name with a space in place of the underscore.
 * setLifeCycleName changes the name for every user of that constant, since enum constants are
 * shared singletons.
 */
package bps.module.dms.model.lifecycle;

public enum LifeCycleCode {
    WITH_APPROVE("WITH APPROVE"), WITHOUT_APPROVE("WITHOUT APPROVE");

    private String lifeCycleName;

    LifeCycleCode(String name){
        this.lifeCycleName = name;
    }

    public String getLifeCycleName() {
        return lifeCycleName;
    }

    public void setLifeCycleName(String lifeCycleName) {
        this.lifeCycleName = lifeCycleName;
    }
}
