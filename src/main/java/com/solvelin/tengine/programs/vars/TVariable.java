/*
 * Base for shader variables. Each carries a GLSL name plus the qualifier, type and optional array
 * brackets needed to declare it, along with a location per TContextShare. Subclasses store the
 * location in onProgramLinked and read it back in use and disuse. isUsed is true only once a real
 * location has been stored.
 */
package com.solvelin.tengine.programs.vars;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TContextShareLocal;
import com.zalvotec.helpers.Str;

import java.io.Serializable;

public abstract class TVariable implements Serializable {
    private static final long serialVersionUID = 8386906926358117559L;
    /**
     * -1 is what GL returns as a location for a name the linked program does not use. -2 is the
     * value before any link has stored a location.
     */
    public static final int LOCATION_UNUSED = -1;
    private static final int LOCATION_UNSET = -2;

    private boolean isDrawTime;

    protected String name;
    protected TContextShareLocal<Integer> locationGPUIDs = new TContextShareLocal<>(LOCATION_UNSET);

    public abstract TVariable duplicate();

    public abstract void disuse(TContextShare context);

    public abstract void onProgramLinked(TContextShare context, int programGPUID);

    public abstract float getOrder();

    public abstract String getQualifier();

    public abstract String getType();

    public String getArraySizeBrackets() {
        return "";
    }

    /**
     * Empty when no name is set, so toString also works before setName.
     */
    protected String _nameInfo() {
        return name != null ? Str.format("name=\"%s\"", name) : "";
    }

    public String getName() {
        if(name == null) throw new IllegalStateException("getName() called on variable with name not set yet");
        return name;
    }

    public boolean isUsed(TContextShare context) {
        Integer loc = locationGPUIDs.get(context);
        // False both before a link (-2) and when the program has no such variable (-1).
        return loc != LOCATION_UNSET && loc != LOCATION_UNUSED;
    }

    public boolean isDrawTime() {
        return isDrawTime;
    }

    public abstract void use(TContextShare context);

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the flag that isDrawTime returns.
     */
    public void setIsDrawOnly(boolean isDrawTime) {
        this.isDrawTime = isDrawTime;
    }

    @Override
    public String toString() {
        return OH.format(this, _nameInfo());
    }

    public void destroyLocalIfAny() {}
}
