import com.veltera.rts.IsInitial;

/** TB-SUB's procedure in a program with IS INITIAL: WS-COUNT starts at 0 on every CALL. */
public class TB_INIT extends TB_SUB implements IsInitial {
}
