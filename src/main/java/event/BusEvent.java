package event;

/**
 * 模块与服务之间通过EventBus传递的事件
 */
public class BusEvent<T> {
    private final String tag;
    private final T data;

    public BusEvent(String tag, T data) {
        this.tag = tag;
        this.data = data;
    }

    public String getTag() {
        return tag;
    }

    public T getData() {
        return data;
    }
}
