package protocol;

import java.util.List;

/**
 * 经TCP透传的FC03读帧
 */
public class ParamFrame extends WrapperFrame {
    public ParamFrame(ReadRequest inner) {
        super(inner);
    }

    @Override
    public List getParams() {
        return ((ReadRequest) getInner()).getParams();
    }
}
