/*
 * A loan, an item of module 66: the item of ID 4 lent to the person 3 (module 56) from the start
 * date 1 until its return date 2, with a due date 5 and a note 7. A loan without a return date
 * is current: its item is lent.
 */
package org.renrovo.core.objects;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.helpers.Container;
import org.renrovo.core.server.Connector;

public class Loan extends DcObject {

    public Loan() {
        this(66);
    }

    public Loan(int module) {
        super(module);
    }

    /**
     * Whether the item is free of this loan: the loan is not stored, is returned or is of
     * another item.
     */
    public boolean isAvailable(String itemID) {
        return getID() == null || getValue(2) != null || !String.valueOf(itemID).equals(getValue(4));
    }

    /**
     * Whether the loan is not returned and its due date has passed.
     */
    public boolean isOverdue() {
        Long days = getDaysTillDueDate();
        return getValue(2) == null && days != null && days < 0;
    }

    /**
     * The days from today to the due date, negative once it has passed; null without a due date.
     */
    public Long getDaysTillDueDate() {
        Date due = (Date) getValue(5);
        return due == null ? null : ChronoUnit.DAYS.between(LocalDate.now(), toLocalDate(due));
    }

    /**
     * The days from the start date to the return date, or to today while the item is lent; null
     * without a start date.
     */
    public Long getDaysLoaned() {
        Date start = (Date) getValue(1);
        Date end = (Date) getValue(2);
        return start == null ? null : ChronoUnit.DAYS.between(toLocalDate(start), end == null ? LocalDate.now() : toLocalDate(end));
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * The lent item, looked up in the modules; null when it no longer exists.
     */
    public DcObject getItem() {
        String id = (String) getValue(4);
        for (DcModule module : DcModules.getModules()) {
            DcObject item = DcConfig.getInstance().getConnector().getItem(module.getIndex(), id);
            if (item != null)
                return item;
        }
        return null;
    }

    /**
     * The container that holds the item (through a reference field of the item) and is lent
     * itself; null when there is none.
     */
    public static Container getLentContainer(DcObject item) {
        if (item == null)
            return null;

        Connector connector = DcConfig.getInstance().getConnector();
        for (DcField field : item.getModule().getFields()) {
            DcModule module = DcModules.get(field.getReferenceIdx());
            if (field.getValueType() != 8 || module == null || !Container.class.isAssignableFrom(module.getXmlModule().getObjectClass()))
                continue;

            DcObject container = connector.getItem(module.getIndex(), (String) item.getValue(field.getIndex()));
            if (container != null && !connector.getCurrentLoan(container.getID()).isAvailable(container.getID()))
                return (Container) container;
        }
        return null;
    }
}
