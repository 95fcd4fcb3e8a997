package com.jalvilia.rapiddeploy.jmx.outbound.was;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

import java.util.Comparator;

/**
 * Orders environment properties by their first column, then by their second.
 */
public class WebSphereEnvironmentPropertyComparator extends AbstractWebSphereJmx
        implements Comparator<EnvironmentProperty> { 

    @Override
    public int compare(EnvironmentProperty o1, EnvironmentProperty o2) {
        //compare the first column
        int returnVal = getColumn(o1,0).compareTo(getColumn(o2,0));
        // Ties on the first column fall through to the second; only two columns take part in
        // ordering.
        if(returnVal == 0) {
            //if first column is the same then compare second column.
            returnVal = getColumn(o1,1).compareTo(getColumn(o2,1));
        }
        
        return returnVal;
    }

}
