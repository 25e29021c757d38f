/*
 * Holds a fixed-size array of departments, linked by parent ID into a tree whose roots have parent
 * 0, and looks them up by ID or by parent. Empty slots are null and every lookup skips them,
 * scanning the whole array in order.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.internal.DebugLog;

public class DepartmentList {
    public static class Department {
        public int    dId = 0;
        public String name = null;
        public int    parentId = 0;

    }

    public Department[] departments = null;
    
    public DepartmentList(int num) {
        departments = new Department[num];
    }

    /**
     * Returns the first department with a matching ID, or null if there is none; a second
     * department with the same ID later in the array is never returned.
     */
    public Department getDepartment(int dId) {
        DebugLog.debug1(8, "DL: getDepartment=", dId);
        for (int i = 0; i < departments.length; ++i) {
            if (   departments[i] != null 
                && departments[i].dId == dId) 
            {
                return departments[i];
            }
        }
        return null;
    }

    /**
     * Retrieves the departments whose parent ID is 0.
     * 
     * @return the departments that have no parents.
     */
    public Department[] getRootDepartments() {
        return getDepartmentsOf(0);
    }

    /**
     * Retrieves the departments that have a specific parent.
     * 
     * @return the departments that have the specified parent.
     */
    public Department[] getDepartmentsOf(int parentId) {
        // Counts matches first so the result array is exactly sized, then fills it in array order
        // in a second pass; e.g. with two children of parent 4 at slots 1 and 5, the result has
        // length 2. No match gives null, not an empty array.
        int count = 0;
        for (int i = 0; i < departments.length; ++i) {
            if (departments[i] != null && departments[i].parentId == parentId) {
                ++count;
            }
        }
        if (count == 0) {
            return null;
        }

        Department[] dept = new Department[count];
        count = 0;
        for (int i = 0; i < departments.length; ++i)
            if (departments[i] != null && departments[i].parentId == parentId)
                dept[count++] = departments[i];
        return dept;
    }

    public DepartmentList clone() {
        DepartmentList result = null;

        if (this.departments != null) {
            result = new DepartmentList(this.departments.length);
            // arraycopy copies references, so the clone shares the same Department objects;
            // renaming a department through one list shows in the other.
            System.arraycopy(this.departments, 0, result.departments, 0, this.departments.length);
        }

        return result;
    }

    /**
     * Logs each non-null department's name, ID and parent ID.
     */
    public void dump() {
        if (this.departments != null) {
            for (int i = 0; i < departments.length; ++i) {
                if (departments[i] != null) {
                    DebugLog.debug5(32, "DL: ", departments[i].name, "(", departments[i].dId, "), parent=", departments[i].parentId);
                }
            }
        }
    }
}
