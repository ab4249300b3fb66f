/*
 * Holds one message inside a process action: its position, message kind, value type, value and two
 * timestamps. All constructors and buildCopyWithValue go through the main constructor, so its
 * defaults for missing kind, type and timestamps apply to every instance. Equality and hashing use
 * only the owning process action and the position, so copies that differ in value or type still
 * compare equal to the source.
 */
package ru.garmebex.processor.dto.command;

import java.util.Date;
import java.util.Objects;

import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;

public class ProcessActionMessageBean implements IProcessActionMessageBean {
    private IProcessActionBean processAction;
    private Long position;
    private MessageType messageType;
    private ValueType type;
    private Object value;
    private Date version;
    private Date created;


    /**
     * A null message kind becomes DATA and a null value type becomes STRING, so both getters never
     * return null; the value and position are stored as given, null included.
     */
    public ProcessActionMessageBean(IProcessActionBean processAction, Long position,
                                    MessageType messageType, ValueType type, Object value, Date version,
                                    Date created) {
        this.processAction = processAction;
        this.position = position;
        this.messageType = messageType != null ? messageType : MessageType.DATA;
        this.type = type != null ? type : ValueType.STRING;
        this.value = value;
        // A null version or creation time is replaced by the current time; with both null, two
        // separate Date objects are taken one after the other.
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
    }

    /**
     * Copies by reference: the new message shares the process action, value and Date objects with
     * the source.
     */
    public ProcessActionMessageBean(ProcessActionMessageBean processActionMessageBean) {
        this(processActionMessageBean.getProcessAction(), processActionMessageBean.getPosition(), processActionMessageBean.getMessageType(),
                processActionMessageBean.getType(), processActionMessageBean.getValue(),
                processActionMessageBean.getVersion(), processActionMessageBean.getCreated());
    }

    /**
     * The process action comes from the first argument, not from the source message; only
     * position, kind, type, value and timestamps are read from the source.
     */
    public ProcessActionMessageBean(ProcessActionBean processAction, IProcessActionMessage processActionMessageBean) {
        this(processAction, processActionMessageBean.getPosition(), processActionMessageBean.getMessageType(),
                processActionMessageBean.getType(), processActionMessageBean.getValue(),
                processActionMessageBean.getVersion(), processActionMessageBean.getCreated());

    }

    /**
     * Keeps process action, position, kind and both timestamps and replaces only type and value; a
     * null type becomes STRING. Because equals compares only process action and position, the
     * result equals this message.
     */
    public ProcessActionMessageBean buildCopyWithValue(ValueType type, Object value) {
        return new ProcessActionMessageBean(this.getProcessAction(), this.getPosition(), this.getMessageType(), type, value,
                this.getVersion(), this.getCreated());
    }

    /**
     * Процесс, в рамках которого обрабатываются данное сообщение.
     */
    @Override
    public IProcessActionBean getProcessAction() {
        return processAction;
    }

    /**
     * Порядковый номер сообщения в блоке входящих сообщений текущего процесса.
     */
    @Override
    public Long getPosition() {
        return position;
    }

    /**
     * Тип сообщения.
     */
    @Override
    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Тип данных сообщения.
     */
    @Override
    public ValueType getType() {
        return type;
    }


    /**
     * Содержимое сообщение.
     */
    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Дата версии действия.
     */
    @Override
    public Date getVersion() {
        return version;
    }

    /**
     * Дата/время создания объекта в java-машине.
     */
    @Override
    public Date getCreated() {
        return created;
    }

    /**
     * Дата/время сообщения, совпадает с датой версии.
     */
    @Override
    public Date getDate() {
        // Returns the same Date object as getVersion, not a separate timestamp.
        return getVersion();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProcessActionMessageBean message = (ProcessActionMessageBean) o;
        // Kind, type, value and timestamps take no part in equality; two messages at position 3 of
        // the same process action are equal even with different values.
        return Objects.equals(getProcessAction(), message.getProcessAction()) && Objects.equals(getPosition(), message.getPosition());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getProcessAction(), getPosition());
    }

    @Override
    public String toString() {
        // The owning process action is not printed; a null position prints as "null".
        return String.format("ProcessActionMessage{ %d, %s, %s, %s, %s, %s }",
                getPosition(), getMessageType(), getType(), getValue(), getVersion(), getCreated());
    }
}
