package com.callator.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callator.mobile.model.eocrules.rules.EocRule;
import com.callator.mobile.model.eocrules.rules.EocRuleAction;
import com.callator.mobile.model.eocrules.rules.EocRuleDto;
import com.callator.mobile.model.eocrules.rules.EocRuleFactory;
import com.callator.mobile.model.eocrules.rules.StandardAdRule;
import com.callator.mobile.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Provides methods which allow getting/updating EoC rules.
 *
 */
public class EocRulesDao extends BaseDao {

    private static final String logTag = "EocRulesDao";
    private static final String tableName = "EocRules";

    private static final String columnDialledNumber = "dialled_number";
    private static final String columnAction = "action";
    private static final String columnParam = "param";
    private static final String columnStartDate = "start_date";
    private static final String columnExpirationDate = "expiration_date";
    private static final String columnRunOnce = "run_once";
    private static final String columnRun = "run";

    /**
     * Constructs a new DAO objectusing the given context.
     *
     * @param context the context to use for getting system services and instantiating other
     * objects
     */
    public EocRulesDao(final Context context) {
        super(context);
    }

    /**
     * Gets an EoC rule for a dialed number.
     * If there are more rules with the same dialed number, one will be chosen randomly.
     * If no rules exist for the given dialed number, the {@link StandardAdRule} is returned.
     *
     * @param dialledNumber Dialed number.
     * @return An EoC rule for the given dialed number or a
     * {@link StandardAdRule} if none exist for the given dialed number.
     */
    public EocRule getRuleByDialledNumber(String dialledNumber) {
        EocRule eocRule;
        // A null number never reaches the query; the caller gets a StandardAdRule, just as when
        // nothing matches.
        if (dialledNumber == null) {
            Logger2.debug(logTag, String.format("Null dialled number. Will return EocShowStandardAdRule."));
            eocRule = new StandardAdRule();
        }
        else {
            String where = columnDialledNumber + "=?";
            String[] bindings = new String[] { dialledNumber };

            // findBy is called with null as its third argument; every rule stored for this dialled
            // number comes back and no single match is preferred.
            List<EocRuleDto> rulesFound = findBy(where, bindings, null);
    
            if (rulesFound.size() == 0) {
                Logger2.debug(logTag, String.format("Found zero rules by dialled number %s. Will return EocShowStandardAdRule.", dialledNumber));
                eocRule = new StandardAdRule();
            }
            else {
                Logger2.debug(logTag, String.format("Found %s rules by dialled number %s. Will return the first rule onthe list.", rulesFound.size(), dialledNumber));
                // The generator is reseeded from the clock on each call, so two lookups made in
                // the same millisecond pick the same index. With three matching rules, nextInt(3)
                // yields 0, 1 or 2.
                Random rand = new Random(System.currentTimeMillis());
                int ruleIndex = rand.nextInt(rulesFound.size());
                // nextInt(n) already returns a value from 0 to n-1, so abs leaves the index
                // unchanged.
                ruleIndex = Math.abs(ruleIndex);
                eocRule = new EocRuleFactory().createRule(rulesFound.get(ruleIndex));
            }
        }
        return eocRule;
    }

    /**
     * Updates EoC rules so that the rules stored in local database are same as the rules provided
     * in the given array.
     * New rules will be added and non-existing rules will be deleted.
     *
     * @param rules An array of EocRuleDto objects to store in local database.
     */
    public void updateRules(final EocRuleDto[] rules) {

        Logger2.info(logTag, "Starting updating EoC rules in local database.");
        
        //fetch all existing rules in local database
        //from existing rules set the 'run' flag to new rules so we do not run 
        //an ad that has already been run
        List<EocRuleDto> existingRules = findAll();
        List<EocRuleDto> rulesToInsert = new ArrayList<EocRuleDto>();
        for (EocRuleDto rule : rules) {
            // This mutates the caller's DTOs in place: each rule's run flag is overwritten here,
            // and any value the caller set is lost.
            rule.setRun(getPreviousRunFlag(existingRules, rule));
            rulesToInsert.add(rule);
        }

        doInTransaction(new DatabaseCallback() {
            @Override
            public Object execute(SQLiteDatabase db) {
                Boolean isSuccessful = replaceAllRules(db);
                return isSuccessful;
            }

            public Boolean replaceAllRules(SQLiteDatabase db) { 
                //delete all existing rules
                int rowsDeleted = db.delete(getTableName(), null, null);
                Logger2.info(logTag, String.format("Deleted %s current EoC rules from local database.", rowsDeleted));

                //add the given new rules
                for (EocRuleDto rule : rulesToInsert) {
                    // EocRulesDao.super is needed because inside the anonymous callback a bare
                    // super would name DatabaseCallback's parent, not BaseDao.
                    EocRulesDao.super.add(rule, db);
                    Logger2.debug(logTag, String.format("Inserted new EoC rule: [%s]", rule.toString()));
                }
                Logger2.info(logTag, String.format("Inserted %s new EoC rules.", rulesToInsert.size()));
                return true;
            }
        });

        Logger2.info(logTag, "Finishing updating EoC rules in local database.");
    }
    
    /**
     * Returns the stored run flag only when an earlier rule with the same dialled number has the
     * same action. If exactly one of the two parameters is null, the result is false. In every
     * other case the flag is copied only when the parameters are equal.
     */
    private boolean getPreviousRunFlag(List<EocRuleDto> existingRules, EocRuleDto rule) {
        // Only the first stored rule with this dialled number is compared, even when several rules
        // share that number.
        EocRuleDto existingRule = findByDialledNumber(existingRules, rule.getDialledNumber());
        boolean run = false;
        if (existingRule != null && existingRule.getAction().equals(rule.getAction())) {
            //assign run flag only if rule action is the same as the existing rule
            if (existingRule.getParameter() == null && rule.getParameter() == null) {
                run = existingRule.isRun();
            }
            else if (existingRule.getParameter() != null && rule.getParameter() == null) {
               //do nothing, just want to avoid null pointer exceptions
            }
            else if (existingRule.getParameter() == null && rule.getParameter() != null) {
                //do nothing, just want to avoid null pointer exceptions
            }
            else if (existingRule.getParameter().equals(rule.getParameter())) { // check if parameters are same
                run = existingRule.isRun();
            }
            else if (existingRule.getAction().equals(rule.getAction()) && existingRule.getParameter().equals(rule.getParameter())) {
                run = existingRule.isRun();
            }
        }
        return run;
    }
    
    private EocRuleDto findByDialledNumber(List<EocRuleDto> rules, String dialledNumber) {
        // A null number matches nothing and yields null. Each stored rule's dialled number must be
        // non-null, or equals is called on null.
        if (dialledNumber != null) {
            for (EocRuleDto rule : rules) {
                if (rule.getDialledNumber().equals(dialledNumber)) {
                    return rule;
                }
            }
        }
        return null;
    }

    @Override
    protected List<EocRuleDto> convertFromCursor(Cursor cursor) {
        List<EocRuleDto> rules = new ArrayList<EocRuleDto>();

        // Column indexes are looked up once and reused for every row. The null check below runs
        // only after the cursor has already been used here.
        final int idIndex = cursor.getColumnIndex("_id");
        final int dialledNumberIndex = cursor.getColumnIndex(columnDialledNumber);
        final int actionIndex = cursor.getColumnIndex(columnAction);
        final int paramIndex = cursor.getColumnIndex(columnParam);
        final int startDateIndex = cursor.getColumnIndex(columnStartDate);
        final int expirationDateIndex = cursor.getColumnIndex(columnExpirationDate);
        final int runOnceIndex = cursor.getColumnIndex(columnRunOnce);
        final int runIndex = cursor.getColumnIndex(columnRun);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    EocRuleAction action = null;
                    try {
                        // A stored action name that is not an EocRuleAction constant makes valueOf
                        // throw. That row is logged and skipped, and reading goes on with the next
                        // row.
                        action = EocRuleAction.valueOf(cursor.getString(actionIndex));
                    }
                    catch (Exception e) {
                        Logger2.warnWithThrowable(logTag, e.getMessage(), e);
                        // In a do-while, continue jumps to the moveToNext condition, so the cursor
                        // still advances and the loop does not spin on the bad row.
                        continue;
                    }
                    EocRuleDto rule = new EocRuleDto();
                    rule.setId(cursor.getLong(idIndex));
                    rule.setAction(action);
                    rule.setDialledNumber(cursor.getString(dialledNumberIndex));
                    rule.setStartDate(getDate(cursor, startDateIndex));
                    rule.setEndDate(getDate(cursor, expirationDateIndex));
                    rule.setParameter(cursor.getString(paramIndex));
                    rule.setRun(getBoolean(cursor, runIndex));
                    rule.setRunOnce(getBoolean(cursor, runOnceIndex));
                    rules.add(rule);
                } while (cursor.moveToNext());
            }
        }
        return rules;
    }

    @Override
    protected ContentValues convertToContentValues(Object item) {
        return toContentValues((EocRuleDto)item);
    }

    protected ContentValues toContentValues(EocRuleDto item) {
        ContentValues values = new ContentValues();
        values.put(columnDialledNumber, item.getDialledNumber());
        // The action is stored by its enum name, which is what valueOf parses back when reading; a
        // null action throws here.
        values.put(columnAction, item.getAction().toString());
        values.put(columnParam, item.getParameter());
        putDate(values, columnStartDate, item.getStartDate());
        putDate(values, columnExpirationDate, item.getEndDate());
        putBoolean(values, columnRunOnce, item.isRunOnce());
        putBoolean(values, columnRun, item.isRun());
        return values;
    }

    @Override
    protected String getTableName() {
        return tableName;
    }
}
