# The host's part: R loads RRestListener through rJava and performs the actions it queues.
#
# Sourced from the project's root, it defines L (RRestListener) and performActions().
# Run with an engine's URL, login and password, it links, puts a value, gets it back under another
# name, performs the queued actions, prints the value and disposes the link:
#   Rscript examples/host.R http://127.0.0.1:8081/rvirtual/cmd user secret
library(rJava)
.jinit(classpath = c("target/classes", Sys.glob("target/lib/*.jar")))
L <- J("org.syvaza.r.server.RRestListener")
L$init(getwd())

# Performs, in order, every action waiting in RRestListener's queue.
performActions <- function() {
  while (L$hasActions()) {
    type <- L$peekAttributeString("type")
    if (type == "RLLog") {
      cat(L$peekAttributeString("log"))
    } else if (type == "RLEval") {
      eval(parse(text = L$peekAttributeString("expression")), envir = globalenv())
    } else if (type == "RLAssign") {
      assign(L$peekAttributeString("ato"), unserialize(L$peekAttributeRawArray("object")), envir = globalenv())
    } else if (type == "RLBrowse") {
      url <- L$peekAttributeString("url")
      cat("Browse:", url, "\n")
      if (interactive()) browseURL(url)
    } else if (type == "RLPTAssign") {
      ptid <- L$peekAttributeString("ptid")
      outputs <- lapply(seq_len(L$PTGetLength(ptid)) - 1L, function(i) unserialize(L$PTGetOutput(ptid, i)))
      assign(L$peekAttributeString("ato"), outputs, envir = globalenv())
    }
    L$takeAction()
  }
}

args <- commandArgs(trailingOnly = TRUE)
if (!interactive() && length(args) == 3) {
  rl <- L$makeRL(args[1], args[2], args[3], "host", "", FALSE, TRUE, 0L, "device", "sheet", .jnull("java/lang/String"), FALSE)
  L$RLPut(rl, serialize(c(a = 1, b = 2), NULL), "x", FALSE)
  L$RLGet(rl, "x", "y", FALSE)
  performActions()
  print(y)
  L$RLDispose(rl, FALSE)
  performActions()
}
