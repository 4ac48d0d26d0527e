/*
 * Generates the code for an unlock operator on input 0. It sets a key field from the key
 * expressions and looks up that key's list of waiting callbacks in the lock hash. An empty list is
 * removed from the hash; otherwise the first callback is taken off, invoked, and the lock set size
 * field is decremented. A missing list gives a runtime warning about an extra release. The
 * incoming tuple then passes to output 0 unchanged, whatever branch ran. The hash, key class and
 * size field all come from the LockSetGen stored on the lock set.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.LockSetGen;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.typecheck.UnlockTypecheckInfo;

import java.util.LinkedList;

public class UnlockGenerator extends OpGenerator
{
    /**
     * Set from the LockSetGen during generateForwards.
     */
    private CG.FieldDecl lockHash;
    private DataClassGen keyClass;
    private String lockSetName;

    @Override
    protected void generateForwards()
    {
        UnlockTypecheckInfo myinfo = (UnlockTypecheckInfo) getTypecheckInfo();
        int INPUT_PORT = INPUT(0);
        GenerationContext methodContext = newGenerationContext(INPUT_PORT);
        // The cast expects a LockSetGen to be stored on the lock set under GEN_KEY.
        LockSetGen gen = (LockSetGen) myinfo.lockSet.getProperty(AppGenerator.GEN_KEY);
        lockHash = gen.hashDecl;
        keyClass = gen.keyClass;
        lockSetName = gen.lockset.getName();

        // modifiers 18: private final
        CG.FieldDecl key = keyClass.newFieldDecl(createName("key"), 18);
        getClassDecl().add(key);
        // The key is filled in the input method before any lookup, so every generated call below
        // uses the current key.
        keyClass.callSetFields(methodContext, key, myinfo.keyExprs);
        AppGenUtil.debugMessage(methodContext, 
                                CG.Op.ADD(CG.literal("Key value is:"),
                                    key));
        // LinkedList<LockCallback> lockList = lockHash.get(key);
        CG.VarDecl lockList = new CG.VarDecl(LinkedList.class,
                                       "lockList",
                                       lockHash.call("get", key).cast(LinkedList.class));
        methodContext.add(lockList);
        // if (lockList != null) {
        CG.If ifLocked = new CG.If();
        methodContext.add(ifLocked);
        // A null list means the hash has no entry for this key, which sends control to the warning
        // branch.
        CG.Expr isLocked = new CG.Op.NotEqual(lockList, CG.Null);
        CG.StmtContainer lockedBlock = ifLocked.addCondition(isLocked);
        // if (lockList.isEmpty()) { lockHash.remove(key); }
        CG.If ifEmpty = new CG.If();
        lockedBlock.add(ifEmpty);
        CG.StmtContainer emptyBlock = ifEmpty.addCondition(lockList.call("isEmpty"));
        // Removing the empty entry means a further unlock on the same key finds null and takes the
        // warning branch.
        emptyBlock.add(lockHash.call("remove", key));
        // else {
        CG.StmtContainer callbackBlock = ifEmpty.elseBlock;
        //     LockCallback callback = lockList.getFirst();
        CG.VarDecl callback = new CG.VarDecl(LockGenerator.LockCallback.class,
                                       "callback",
                                       lockList.call("getFirst").cast(LockGenerator.LockCallback.class));
        callbackBlock.add(callback);
        //     lockList.removeFirst();
        callbackBlock.add(lockList.call("removeFirst"));
        //     callback.callback();
        AppGenUtil.debugMessage(callbackBlock, "Doing callback before sending the tuple along.");
        // The callback runs after being removed from the list, and the size field then drops by
        // one per callback run.
        callbackBlock.add(callback.call("callback"));
        callbackBlock.add(new CG.Op.PreDecr(gen.sizeField));
        //     }
        // } else {
        //     warn about an extra release of the lock set
        CG.Expr message = ExprUtil.msgFormat(ifLocked.elseBlock,
                                          Messages.getString("UnlockGenerator.ExtraReleaseRTWarning") + lockSetName + ".",
                                          key);
        ifLocked.elseBlock.add(new CG.MsgWarn(message));
        // }
        AppGenUtil.debugMessage(methodContext, "Sending the unlock tuple along.");
        // Placed after the whole if/else, so the tuple is forwarded on all three paths.
        callOutputs(methodContext, OUTPUT(0), getInputArgs(INPUT_PORT));
    }
    
    @Override
    protected CG.Expr setupSizeExpr()
    {
        UnlockTypecheckInfo myinfo = (UnlockTypecheckInfo) getTypecheckInfo();
        LockSetGen gen = (LockSetGen) myinfo.lockSet.getProperty(AppGenerator.GEN_KEY);
        // With refactoring allowed no size expression is given; otherwise the lock set size field
        // serves as the size.
        return CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING ? null : gen.sizeField;
    }
}
