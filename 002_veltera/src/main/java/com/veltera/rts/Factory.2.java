/*
 * Builds the runtime variable objects for COBOL data items: alpha-edited, alphanumeric, graphic,
 * national, any-length and display numeric pictures. Most kinds have two overloads, one over a
 * caller's byte array and one placed inside a parent variable. In the byte-array overloads,
 * isExternal makes the item shared by name: a getExt lookup runs first, and only a null result
 * leads to setExt registering a new object and moving the initial value into it. Parent-based
 * overloads reject external items by throwing VelteraRuntimeException. Every path that applies a
 * value calls moveToTable with a fresh index array when nDim marks the item as a table.
 */
package com.veltera.rts;

import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.PicAlphaEdit;
import com.veltera.types.PicAlphaEditG;
import com.veltera.types.PicAlphaEditN;
import com.veltera.types.PicDisplay;
import com.veltera.types.PicG;
import com.veltera.types.PicGAnyLength;
import com.veltera.types.PicN;
import com.veltera.types.PicNAnyLength;
import com.veltera.types.PicX;
import com.veltera.types.PicXAnyLength;
import com.veltera.types.PicXF;
import java.io.Serializable;

/**
 * Every member shown is a static factory method working only from its arguments and the getExt and
 * setExt helpers, so callers never need an instance.
 */
public class Factory implements RuntimeErrorsNumbers, Serializable {

    /*
     * =========== ALPHA-EDITED =========
     */

    public static PicX getVarAlphaEdit(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, String picture) {

        // For an external item, a name already registered returns that registered object
        // unchanged, so its current contents survive and value is not applied a second time.
        PicX result;
        if (isExternal) {
            // The lookup receives the PicAlphaEdit class name and phisicLen together with name. A
            // null return is the only case that builds, registers and initialises a new object.
            if ((result = getExtPicX(name, PicAlphaEdit.class.getName(),
                    phisicLen)) == null) {
                result = new PicAlphaEdit(mem, offs, phisicLen, szDim, nDim,
                        name, picture, pComma);
                // Registration comes before the value is moved in, so the object other callers
                // will find under this name is the same one that receives the initial contents.
                setExt(name, result);
                if (value != null) {
                    // A non-null nDim marks a table. new int[nDim.length] is zero-filled by Java,
                    // so a two-dimension table starts from {0, 0}. A scalar item passes null here
                    // and its nDim stays null.
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            // A non-external item is always a new object over mem at offs, and no registry is
            // consulted.
            result = new PicAlphaEdit(mem, offs, phisicLen, szDim, nDim, name,
                    picture, pComma);
            // A null value leaves the freshly built object exactly as the constructor set it up.
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * The item sits inside the storage of parent, so it cannot be external. isExternal set always
     * ends in VelteraRuntimeException with the item name appended to the message, and nothing is
     * built.
     */
    public static PicN getVarAlphaEditN(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, String picture) {

        PicN result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicAlphaEditN(parent, offs, phisicLen, szDim, nDim,
                    name, picture, pComma);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    public static PicN getVarAlphaEditN(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, String picture) {

        PicN result;
        if (isExternal) {
            // The lookup runs through getExtPicN and is keyed on the PicAlphaEditN class name, so
            // it follows the same reuse-or-create rule as getVarAlphaEdit.
            if ((result = getExtPicN(name, PicAlphaEditN.class.getName(),
                    phisicLen)) == null) {
                result = new PicAlphaEditN(mem, offs, phisicLen, szDim, nDim,
                        name, picture, pComma);
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            result = new PicAlphaEditN(mem, offs, phisicLen, szDim, nDim, name,
                    picture, pComma);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * Graphic counterpart of the parent-based national overload, building PicAlphaEditG with the
     * same rejection of external items.
     */
    public static PicG getVarAlphaEditG(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, String picture) {

        PicG result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicAlphaEditG(parent, offs, phisicLen, szDim, nDim,
                    name, picture, pComma);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    public static PicG getVarAlphaEditG(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, String picture) {

        PicG result;
        if (isExternal) {
            // Lookup through getExtPicG. A registered object is returned as is, and only the first
            // declaration of the name registers a new PicAlphaEditG and receives value.
            if ((result = getExtPicG(name, PicAlphaEditG.class.getName(),
                    phisicLen)) == null) {
                result = new PicAlphaEditG(mem, offs, phisicLen, szDim, nDim,
                        name, picture, pComma);
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            result = new PicAlphaEditG(mem, offs, phisicLen, szDim, nDim, name,
                    picture, pComma);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * ================ ALPHANUM ANY-LENGTH ================
     */

    public static PicXAnyLength getVarXAnyLength(byte[] mem, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        // The any-length kinds follow the reuse-or-create rule of the alpha-edited ones. The only
        // addition is that each moveToTable call casts the result to IPicAnyLength, and this cast
        // decides which moveToTable overload Java picks.
        PicXAnyLength result;
        if (isExternal) {
            if ((result = getExtPicXAnyLength(name,
                    PicXAnyLength.class.getName(), phisicLen)) == null) {
                result = new PicXAnyLength(mem, offs, phisicLen, szDim, nDim,
                        name, pComma, isJust);
                setExt(name, result);
                if (value != null) {
                    // The value is applied only when this call created and registered the object.
                    // A later declaration of the same external name gets the existing object
                    // without any copy.
                    value.moveToTable((IPicAnyLength) result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            result = new PicXAnyLength(mem, offs, phisicLen, szDim, nDim, name,
                    pComma, isJust);
            if (value != null) {
                value.moveToTable((IPicAnyLength) result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * The parent-based any-length overload cannot be external. Otherwise it builds a PicXAnyLength
     * inside parent and applies value through the IPicAnyLength overload.
     */
    public static PicXAnyLength getVarXAnyLength(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicXAnyLength result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicXAnyLength(parent, offs, phisicLen, szDim, nDim,
                    name, pComma, isJust);
            if (value != null) {
                value.moveToTable((IPicAnyLength) result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    public static PicGAnyLength getVarGAnyLength(byte[] mem, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicGAnyLength result;
        if (isExternal) {
            if ((result = getExtPicGAnyLength(name,
                    PicXAnyLength.class.getName(), phisicLen)) == null) {
                result = new PicGAnyLength(mem, offs, phisicLen, szDim, nDim,
                        name, pComma, isJust);
                setExt(name, result);
                if (value != null) {
                    value.moveToTable((IPicAnyLength) result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            // A non-external graphic any-length item is always newly built over mem.
            result = new PicGAnyLength(mem, offs, phisicLen, szDim, nDim, name,
                    pComma, isJust);
            if (value != null) {
                value.moveToTable((IPicAnyLength) result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * The parent-based graphic any-length overload throws for externals, like every parent
     * overload in this class.
     */
    public static PicGAnyLength getVarGAnyLength(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicGAnyLength result;

        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicGAnyLength(parent, offs, phisicLen, szDim, nDim,
                    name, pComma, isJust);
            if (value != null) {
                value.moveToTable((IPicAnyLength) result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * ============= ALPHANUM ===============================
     */

    public static PicX getVarAlphanumPrv(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {
        // Delegates with the same arguments to getVarAlphanum and then calls setPrivateMem on what
        // comes back. getVarAlphanum always returns a newly built PicX, so the flag never reaches
        // an object already registered under the same external name.
        final PicX result = getVarAlphanum(mem, offs, phisicLen, isExternal, value, szDim,
                nDim, name, pComma, isJust);
        result.setPrivateMem();
        return result;
    }

    /**
     * Convenience overload that wraps the whole array: offset 0, length mem.length, no name, not
     * external, no value, no table dimensions and both flags false. A null mem throws
     * NullPointerException when mem.length is read.
     */
    public static PicX getVarAlphanum(byte[] mem) {
        return getVarAlphanum(mem, 0, mem.length, false, null, null, null, null, false, false);
    }

    public static PicX getVarAlphanum(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {

        // Unlike the alpha-edited and national paths, the PicX is built before the external check,
        // so every call returns a distinct object, even when the name is already registered.
        PicX result = new PicX(mem, offs, phisicLen, szDim, nDim, name, pComma, isJust);
        if (isExternal) {
            // On the first declaration, the new object is registered and receives value. On a
            // later one, it is left unregistered and told to use the memory of the existing
            // registered variable, so both see the same bytes and value is ignored.
            final CobolVar existing = getExtPicX(name, PicX.class.getName(), phisicLen);
            if (existing == null) { // new external
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                        nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            } else {
                // share the memory of the already registered external
                result.useMemoryOf(existing);
            }
        } else if (value != null) {
            value.moveToTable(result, nDim != null ? new int[nDim.length]
                : null, nDim, 0);
        }
        return result;
    }

    /**
     * Parent-based alphanumeric item. It builds a PicX inside parent, and an external request
     * throws before any object exists.
     */
    public static PicX getVarAlphanum(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicX result;

        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicX(parent, offs, phisicLen, szDim, nDim, name,
                    pComma, isJust);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * ============= ALPHANUM GRAPHIC ===============================
     */

    public static PicG getVarGAlphanumPrv(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {
        // Same shape as getVarAlphanumPrv. The flag set by setPrivateMem lands on the fresh PicG
        // built by getVarGAlphanum, even when that object shares an external's memory.
        final PicG result = getVarGAlphanum(mem, offs, phisicLen, isExternal, value, szDim,
                nDim, name, pComma, isJust);
        result.setPrivateMem();
        return result;
    }

    public static PicG getVarGAlphanum(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {

        // A new PicG is built on every call, and for an already registered external it only
        // borrows the memory of the existing variable.
        PicG result = new PicG(mem, offs, phisicLen, szDim, nDim, name, pComma, isJust);
        if (isExternal) {
            CobolVar existing;
            // The lookup for this graphic item goes through getExtPicX with the PicG class name. A
            // null return makes this call the registering one.
            if ((existing = getExtPicX(name, PicG.class.getName(),
                    phisicLen)) == null) {
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            } else {
                // share the memory of the already registered external
                result.useMemoryOf(existing);
            }
        } else if (value != null) {
            value.moveToTable(result, nDim != null ? new int[nDim.length]
                    : null, nDim, 0);
        }
        return result;
    }

    /**
     * Parent-based graphic item. It builds a PicG inside parent, and isExternal is rejected with
     * VelteraRuntimeException.
     */
    public static PicG getVarGAlphanum(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicG result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicG(parent, offs, phisicLen, szDim, nDim, name,
                    pComma, isJust);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    public static PicXF getVarAlphaFast(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {

        // Builds a PicXF first and then follows the same create-or-share rule as getVarAlphanum.
        // An existing external supplies only memory, and value is applied only by the registering
        // call.
        PicXF result = new PicXF(mem, offs, phisicLen, szDim, nDim, name,
                            pComma, isJust);
        if (isExternal) {
            CobolVar existing;
            if ((existing = getExtPicX(name, PicXF.class.getName(),
                    phisicLen)) == null) {
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            } else {
                // share the memory of the already registered external
                result.useMemoryOf(existing);
            }
        } else if (value != null) {
            value.moveToTable(result, nDim != null ? new int[nDim.length]
                    : null, nDim, 0);
        }
        return result;
    }

    /**
     * Parent-based PicXF overload. It cannot be external, and value is moved in when present.
     */
    public static PicXF getVarAlphaFast(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicXF result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicXF(parent, offs, phisicLen, szDim, nDim, name,
                    pComma, isJust);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * ================ NATIONAL ANY-LENGTH ================
     */

    public static PicNAnyLength getVarNAnyLength(byte[] mem, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicNAnyLength result;
        if (isExternal) {
            // National any-length lookup through getExtPicNAnyLength. A registered object is
            // returned itself, not a copy of its memory, so both declarations hold the same
            // instance.
            if ((result = getExtPicNAnyLength(name,
                    PicNAnyLength.class.getName(), phisicLen)) == null) {
                result = new PicNAnyLength(mem, offs, phisicLen, szDim, nDim,
                        name, pComma, isJust);
                setExt(name, result);
                if (value != null) {
                    value.moveToTable((IPicAnyLength) result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            result = new PicNAnyLength(mem, offs, phisicLen, szDim, nDim, name,
                    pComma, isJust);
            if (value != null) {
                value.moveToTable((IPicAnyLength) result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * Parent-based national any-length item. Externals are rejected, and value goes through the
     * IPicAnyLength overload of moveToTable.
     */
    public static PicNAnyLength getVarNAnyLength(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicNAnyLength result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicNAnyLength(parent, offs, phisicLen, szDim, nDim,
                    name, pComma, isJust);
            if (value != null) {
                value.moveToTable((IPicAnyLength) result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * ============= NATIONAL ==============
     */

    public static PicN getVarNationalPrv(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {
        // getVarNational may return the object already registered under an external name. In that
        // case setPrivateMem acts on the shared instance seen by every declaration of the name,
        // not on a private copy.
        PicN result = getVarNational(mem, offs, phisicLen, isExternal, value, szDim, nDim, name,
                pComma, isJust);
        result.setPrivateMem();
        return result;
    }

    public static PicN getVarNational(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {

        PicN result;
        if (isExternal) {
            // A national item reuses the registered PicN when one is found and skips the value,
            // like the alpha-edited kinds and unlike the PicX and PicG paths, which build a new
            // object and share memory.
            if ((result = getExtPicN(name, PicN.class.getName(),
                    phisicLen)) == null) {
                result = new PicN(mem, offs, phisicLen, szDim, nDim, name,
                        pComma, isJust);
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            result = new PicN(mem, offs, phisicLen, szDim, nDim, name, pComma,
                    isJust);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * Parent-based national item. It builds a PicN inside parent after rejecting isExternal.
     */
    public static PicN getVarNational(CobolVar parent, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {

        PicN result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicN(parent, offs, phisicLen, szDim, nDim, name, pComma,
                    isJust);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * =========== NUMERIC DISPLAY ================
     */

    public static NumericVar getVarDisplayAcu(byte[] mem, int offs, int phisicLen,
            boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
            boolean isSignSeparated, boolean isSignLeading) {

        // phisicLen is used only as a lookup argument here. The PicDisplay itself is sized from
        // logicLen and decimals, and value is typed NumericVar, so only numeric sources are
        // accepted.
        NumericVar result;
        if (isExternal) {
            if ((result = getExtNumVar(name,
                    PicDisplay.class.getName(), phisicLen)) == null) {
                // The constructor receives integer digits as logicLen minus decimals. For example,
                // logicLen 7 with decimals 2 gives 5 integer digits and 2 decimal digits. The sign
                // flags are passed through unchanged, with 0 in the argument after name.
                result = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
                        name, 0, isSignSeparated, isSignLeading, pComma);
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            result = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
                    name, 0, isSignSeparated, isSignLeading, pComma);
            if (value != null) {
                value.moveToTable(result,
                        nDim != null ? new int[nDim.length] : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * Parent-based display numeric item. It rejects externals and otherwise derives integer digits
     * as logicLen minus decimals, as the byte-array overload does.
     */
    public static NumericVar getVarDisplayAcu(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, NumericVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, int logicLen, int decimals,
            boolean isSigned, boolean isSignSeparated, boolean isSignLeading) {

        NumericVar result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicDisplay(parent, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
                    name, 0, isSignSeparated, isSignLeading, pComma);
            if (value != null) {
                value.moveToTable(result,
                        nDim != null ? new int[nDim.length] : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * ======== DISPLAY-1 =============
     */

    public static NumericVar getVarDisplay1(byte[] mem, int offs, int phisicLen,
            boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
            boolean isSignSeparated, boolean isSignLeading) {

        NumericVar result;
        if (isExternal) {
            // The lookup uses the PicDisplay class name, the same one getVarDisplayAcu uses. The
            // name together with phisicLen is therefore all that is passed to tell the two
            // registrations apart.
            if ((result = getExtNumVar(name,
                    PicDisplay.class.getName(), phisicLen)) == null) {
                // This constructor call differs from getVarDisplayAcu only in the 1 passed after
                // name where that method passes 0. The digit split of logicLen minus decimals is
                // identical.
                result = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
                        nDim, name, 1, isSignSeparated,
                        isSignLeading, pComma);
                setExt(name, result);
                if (value != null) {
                    value
                            .moveToTable(result,
                                    nDim != null ? new int[nDim.length] : null,
                                    nDim, 0);
                }
            }
        } else {
            result = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
                    name, 1, isSignSeparated,
                    isSignLeading, pComma);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * Parent-based counterpart of getVarDisplay1. It throws on isExternal and otherwise builds a
     * PicDisplay with 1 after name inside parent.
     */
    public static NumericVar getVarDisplay1(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, NumericVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, int logicLen, int decimals,
            boolean isSigned, boolean isSignSeparated, boolean isSignLeading) {

        NumericVar result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicDisplay(parent, offs, logicLen - decimals, decimals, isSigned, szDim,
                    nDim, name, 1, isSignSeparated,
                    isSignLeading, pComma);
            if (value != null) {
                value.moveToTable(result,
                        nDim != null ? new int[nDim.length] : null, nDim, 0);
            }
        }
        return result;
    }

}
