/*
 * Stand-in for the transaction-processing back end, which can't be had here: runs, in this process,
 * programs that callers install under names as Java code. A program that throws abends (with the
 * code of an Abend, else ASRA). Calls run in units of work: each call by itself, an extended unit
 * of work that lasts until commit or backout, or an XA branch. What each ended as stays readable
 * through unitsOfWork(), and the settings each gateway opened with through connections().
 */
package eis;

import com.ibm.ctg.client.ProgramRequest;
import com.ibm.ctg.client.XARequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public final class BackEnd {

  public static final String VERSION = "stand-in 1.0";

  public interface Program {
    void run(Call call) throws Exception;
  }

  /** Thrown by a program to abend with a code of its choosing. */
  public static final class Abend extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public final String code;

    public Abend(String code) {
      super(code);
      this.code = code;
    }
  }

  /** The programs run in one unit of work and, once it ended, how. */
  public static final class UnitOfWork {
    public final String id;
    public final List<String> programs = new CopyOnWriteArrayList<>();
    /** Null while in flight; then COMMITTED, BACKED_OUT, ROLLED_BACK or READ_ONLY; PREPARED between. */
    public volatile String outcome;
    /** Set when an XA branch was prepared, as a two-phase commit does first. */
    public volatile boolean prepared;
    volatile boolean failed;

    UnitOfWork(String id) {
      this.id = id;
    }

    @Override
    public String toString() {
      return id + programs + outcome;
    }
  }

  private static final Map<String, Program> PROGRAMS = new ConcurrentHashMap<>();
  private static final List<Properties> CONNECTIONS = new CopyOnWriteArrayList<>();
  private static final List<UnitOfWork> UNITS = new CopyOnWriteArrayList<>();
  private static final Map<Long, UnitOfWork> LUWS = new ConcurrentHashMap<>();
  private static final Map<Xid, UnitOfWork> BRANCHES = new ConcurrentHashMap<>();
  private static final AtomicLong TOKENS = new AtomicLong();
  private static final Pattern EXP = Pattern.compile("\"exp\"\\s*:\\s*(\\d{1,15})");
  private static final Pattern SUB = Pattern.compile("\"sub\"\\s*:\\s*\"([^\"]*)\"");
  private static volatile boolean reachable = true;

  private BackEnd() {
  }

  public static void install(String name, Program program) {
    PROGRAMS.put(name, program);
  }

  /** While false, no gateway reaches the back end. */
  public static void setReachable(boolean value) {
    reachable = value;
  }

  public static boolean isReachable() {
    return reachable;
  }

  public static List<Properties> connections() {
    return new ArrayList<>(CONNECTIONS);
  }

  public static List<UnitOfWork> unitsOfWork() {
    return new ArrayList<>(UNITS);
  }

  /** Called by a gateway as it opens. */
  public static void connect(Properties settings) throws IOException {
    if (!reachable) {
      throw new IOException("The back end can't be reached");
    }
    CONNECTIONS.add(settings);
  }

  /** Runs the program the call names in its unit of work; answers the return code. */
  public static int link(Call call) {
    ProgramRequest r = call.request;
    if (r.jwtToken != null) {
      int rc = signOn(call, r.jwtToken);
      if (rc != ProgramRequest.OK) {
        return rc;
      }
    }
    UnitOfWork uow;
    if (r.xid != null) {
      uow = BRANCHES.get(r.xid);
      if (uow == null || uow.outcome != null) {
        return ProgramRequest.ERR_UNKNOWN_XID;
      }
    } else if (r.extendedLuw && r.luwToken != 0) {
      uow = LUWS.get(r.luwToken);
      if (uow == null) {
        return ProgramRequest.ERR_UNKNOWN_LUW;
      }
    } else {
      uow = begin(r.extendedLuw ? "luw-" : "call-");
      if (r.extendedLuw) {
        r.luwToken = TOKENS.incrementAndGet();
        LUWS.put(r.luwToken, uow);
      }
    }
    Program program = PROGRAMS.get(r.program);
    int rc = ProgramRequest.OK;
    if (program == null) {
      rc = ProgramRequest.ERR_NO_PROGRAM;
    } else {
      uow.programs.add(r.program);
      try {
        program.run(call);
      } catch (Abend a) {
        r.abendCode = a.code;
      } catch (Throwable t) {
        r.abendCode = "ASRA";
      }
      if (r.abendCode != null) {
        uow.failed = true;
        rc = ProgramRequest.ERR_ABEND;
      }
    }
    if (r.xid == null && !r.extendedLuw) {
      uow.outcome = uow.failed ? "BACKED_OUT" : "COMMITTED";
    }
    return rc;
  }

  /** Commits or backs out an extended unit of work; a failed one answers ERR_ROLLED_BACK to commit. */
  public static int endUnitOfWork(long token, boolean commit) {
    UnitOfWork uow = LUWS.remove(token);
    if (uow == null) {
      return ProgramRequest.ERR_UNKNOWN_LUW;
    }
    if (commit && uow.failed) {
      uow.outcome = "ROLLED_BACK";
      return ProgramRequest.ERR_ROLLED_BACK;
    }
    uow.outcome = commit ? "COMMITTED" : "BACKED_OUT";
    return ProgramRequest.OK;
  }

  /** Carries out one XA verb on a branch, or a recover; the XA return code goes on the request. */
  public static void xa(XARequest request) {
    Xid xid = request.getXid();
    UnitOfWork uow = (xid == null) ? null : BRANCHES.get(xid);
    int rc = XAResource.XA_OK;
    switch (request.getType()) {
      case 1: // start
        if (uow != null) {
          rc = XAException.XAER_DUPID;
        } else {
          BRANCHES.put(xid, begin(xid.toString()));
        }
        break;
      case 2: // resume
      case 3: // join
        rc = (uow == null) ? XAException.XAER_NOTA : (uow.outcome != null) ? XAException.XAER_PROTO : rc;
        break;
      case 7: // prepare
        if (uow == null) {
          rc = XAException.XAER_NOTA;
        } else if (uow.failed) {
          end(xid, uow, "BACKED_OUT");
          rc = XAException.XA_RBROLLBACK;
        } else if (uow.programs.isEmpty()) {
          end(xid, uow, "READ_ONLY");
          rc = XAResource.XA_RDONLY;
        } else {
          uow.outcome = "PREPARED";
          uow.prepared = true;
        }
        break;
      case 8: // one-phase commit
        if (uow == null) {
          rc = XAException.XAER_NOTA;
        } else if (uow.failed) {
          end(xid, uow, "BACKED_OUT");
          rc = XAException.XA_RBROLLBACK;
        } else {
          end(xid, uow, "COMMITTED");
        }
        break;
      case 9: // two-phase commit
        if (uow == null) {
          rc = XAException.XAER_NOTA;
        } else if (!"PREPARED".equals(uow.outcome)) {
          rc = XAException.XAER_PROTO;
        } else {
          end(xid, uow, "COMMITTED");
        }
        break;
      case 10: // rollback
      case 11: // forget
        if (uow == null) {
          rc = XAException.XAER_NOTA;
        } else {
          end(xid, uow, "BACKED_OUT");
        }
        break;
      case 12: // recover
        List<Xid> prepared = new ArrayList<>();
        BRANCHES.forEach((x, u) -> {
          if ("PREPARED".equals(u.outcome)) {
            prepared.add(x);
          }
        });
        request.setRecoveredXids(prepared.toArray(new Xid[0]));
        break;
      default:
        rc = XAException.XAER_INVAL;
    }
    request.setXa_rc(rc);
  }

  private static UnitOfWork begin(String prefix) {
    UnitOfWork uow = new UnitOfWork(prefix + TOKENS.incrementAndGet());
    UNITS.add(uow);
    return uow;
  }

  private static void end(Xid xid, UnitOfWork uow, String outcome) {
    BRANCHES.remove(xid);
    uow.outcome = outcome;
  }

  /**
   * Checks a JWT token as a sign-in stand-in would, plainly: three base64url parts with a JSON
   * payload, whose exp (if any) has not passed. The payload's sub becomes the call's user.
   */
  private static int signOn(Call call, String token) {
    String payload;
    try {
      String[] parts = token.split("\\.", -1);
      if (parts.length != 3) {
        return ProgramRequest.ERR_JWT_INVALID;
      }
      Base64.getUrlDecoder().decode(parts[0]);
      Base64.getUrlDecoder().decode(parts[2]);
      payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).trim();
    } catch (IllegalArgumentException e) {
      return ProgramRequest.ERR_JWT_INVALID;
    }
    if (!payload.startsWith("{") || !payload.endsWith("}")) {
      return ProgramRequest.ERR_JWT_INVALID;
    }
    Matcher exp = EXP.matcher(payload);
    if (exp.find() && Long.parseLong(exp.group(1)) * 1000 < System.currentTimeMillis()) {
      return ProgramRequest.ERR_JWT_EXPIRED;
    }
    Matcher sub = SUB.matcher(payload);
    if (sub.find()) {
      call.userId = sub.group(1);
    }
    return ProgramRequest.OK;
  }
}
