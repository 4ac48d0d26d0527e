# Stand-in for the TERR engine behind the TERR Java API: the loop of one R process that TerrJavaRemote drives.
# Requests arrive on standard input as "<command> <bytes> [<hex name>]\n" and that many bytes of payload; replies go to
# standard output as "<kind> <bytes>\n" and that many bytes of UTF-8 text: "O" console output, "L" a prompt for a line
# of input, "S" the status of a request ("<status>\n<error message>"), "V" a value, "N" no such variable.
local({
  terr <- new.env()
  terr$.terr.in <- file("stdin", "rb")

  terr$.terr.reply <- function(kind, text) {
    text <- enc2utf8(paste(text, collapse = "\n"))
    cat(kind, " ", length(charToRaw(text)), "\n", text, sep = "", file = stdout())
    flush(stdout())
  }

  terr$.terr.read <- function() {
    h <- readLines(terr$.terr.in, n = 1)
    if (length(h) == 0) {
      return(NULL)
    }
    p <- strsplit(h, " ", fixed = TRUE)[[1]]
    n <- as.numeric(p[2])
    list(cmd = p[1], name = if (length(p) > 2) terr$.terr.s(p[3]) else "",
         data = if (n > 0) readBin(terr$.terr.in, "raw", n) else raw(0))
  }

  terr$.terr.raw <- function(h) {
    if (nchar(h) == 0) raw(0) else as.raw(strtoi(substring(h, seq(1, nchar(h), 2), seq(2, nchar(h), 2)), 16L))
  }

  terr$.terr.s <- function(h) {
    vapply(h, function(x) {
      if (is.na(x)) return(NA_character_)
      s <- rawToChar(terr$.terr.raw(x))
      Encoding(s) <- "UTF-8"
      s
    }, "", USE.NAMES = FALSE)
  }

  terr$.terr.frame <- function(columns, names) {
    if (length(names) != length(columns)) names <- paste0("V", seq_along(columns))
    structure(columns, names = names, class = "data.frame",
              row.names = .set_row_names(if (length(columns) > 0) length(columns[[1]]) else 0L))
  }

  # values to Java: tokens, strings as "x" + the hex of their UTF-8 bytes, NA strings as "-"
  terr$.terr.hex <- function(s) {
    vapply(s, function(x) if (is.na(x)) "-" else paste0("x", paste(as.character(charToRaw(enc2utf8(x))), collapse = "")),
           "", USE.NAMES = FALSE)
  }

  terr$.terr.names <- function(x) {
    n <- names(x)
    if (is.null(n)) "0" else c("1", terr$.terr.hex(n))
  }

  terr$.terr.enc <- function(x) {
    na <- function(v, f) ifelse(is.na(v), "NA", f(v))
    if (is.null(x)) {
      "n"
    } else if (is.factor(x)) {
      c("F", length(x), terr$.terr.names(x), na(as.integer(unclass(x)), as.character), terr$.terr.enc(levels(x)))
    } else if (is.data.frame(x)) {
      c("D", length(x), terr$.terr.hex(names(x)), unlist(lapply(x, terr$.terr.enc)))
    } else if (is.list(x)) {
      c("L", length(x), terr$.terr.names(x), unlist(lapply(unclass(x), terr$.terr.enc)))
    } else if (is.raw(x)) {
      c("r", length(x), terr$.terr.names(x), paste0("x", paste(as.character(x), collapse = "")))
    } else if (is.logical(x)) {
      c("l", length(x), terr$.terr.names(x), na(x, function(v) ifelse(v, "1", "0")))
    } else if (is.integer(x)) {
      c("i", length(x), terr$.terr.names(x), na(x, as.character))
    } else if (is.double(x)) {
      c("d", length(x), terr$.terr.names(x), ifelse(is.na(x) & !is.nan(x), "NA", sprintf("%a", as.vector(x))))
    } else if (is.character(x) || is.complex(x)) {
      c("s", length(x), terr$.terr.names(x), terr$.terr.hex(as.character(x)))
    } else {
      c("s", 1, "0", terr$.terr.hex(paste(deparse(x), collapse = "\n")))
    }
  }

  # the console of the engine: q() ends a console session, readline() asks the input handler
  terr$q <- terr$quit <- function(...) stop(structure(class = c("terrQuit", "condition"), list(message = "quit", call = NULL)))
  terr$readline <- function(prompt = "") {
    terr$.terr.reply("L", prompt)
    r <- terr$.terr.read()
    s <- rawToChar(r$data)
    Encoding(s) <- "UTF-8"
    s
  }
  # a raw vector unserializes as the bytes of an .rds file (compressed or not), and loads as those of an RData file
  terr$unserialize <- function(connection, refhook = NULL) {
    if (!is.raw(connection)) return(base::unserialize(connection, refhook))
    con <- gzcon(rawConnection(connection))
    on.exit(close(con))
    readRDS(con, refhook = refhook)
  }
  terr$load <- function(file, envir = parent.frame(), ...) {
    if (is.raw(file)) {
      con <- rawConnection(file)
      on.exit(close(con))
      base::load(con, envir = envir, ...)
    } else {
      base::load(file, envir = envir, ...)
    }
  }

  terr$.terr.message <- function(e) {
    call <- conditionCall(e)
    top <- is.null(call) || identical(call, quote(eval(e, .GlobalEnv)))
    paste0("Error", if (!top) paste0(" in ", deparse(call)[1]), ": ", conditionMessage(e))
  }

  # runs code in the global environment; the console output goes to Java, then the status
  terr$.terr.run <- function(code, autoprint) {
    out <- character(0)
    tc <- textConnection("out", "w", local = TRUE)
    sink(tc)
    sink(tc, type = "message")
    error <- ""
    exprs <- tryCatch(parse(text = code, keep.source = FALSE), error = function(e) e)
    status <- if (inherits(exprs, "error")) {
      m <- conditionMessage(exprs)
      error <- paste0("Error: ", m)
      if (grepl("INCOMPLETE_STRING", m, fixed = TRUE)) "IncompleteString"
      else if (grepl("unexpected end of input", m, fixed = TRUE)) "IncompleteExpression"
      else "ParserError"
    } else {
      tryCatch(withCallingHandlers({
        for (e in exprs) {
          r <- withVisible(eval(e, .GlobalEnv))
          if (autoprint && r$visible) print(r$value)
        }
        "Success"
      }, warning = function(w) {
        message("Warning message:\n", conditionMessage(w))
        invokeRestart("muffleWarning")
      }), terrQuit = function(q) "Quit", interrupt = function(i) {
        error <<- "Error: interrupted"
        "EvaluationError"
      }, error = function(e) {
        error <<- terr$.terr.message(e)
        "EvaluationError"
      })
    }
    sink(type = "message")
    sink()
    close(tc)
    if (length(out) > 0) terr$.terr.reply("O", paste0(paste(out, collapse = "\n"), "\n"))
    terr$.terr.reply("S", c(status, error))
  }

  terr$.terr.loop <- function() {
    terr$.terr.reply("S", c("Success", ""))
    repeat {
      r <- terr$.terr.read()
      if (is.null(r)) break
      if (r$cmd == "B") {
        assign(r$name, r$data, envir = .GlobalEnv)
        terr$.terr.reply("S", c("Success", ""))
        next
      }
      text <- rawToChar(r$data)
      Encoding(text) <- "UTF-8"
      switch(r$cmd,
        X = terr$.terr.run(text, FALSE),
        I = terr$.terr.run(text, TRUE),
        T = tryCatch({
          v <- eval(parse(text = text, keep.source = FALSE), .GlobalEnv)
          terr$.terr.reply("V", if (is.character(v) && length(v) == 1) v else capture.output(print(v)))
        }, error = function(e) terr$.terr.reply("S", c("EvaluationError", terr$.terr.message(e)))),
        S = tryCatch({
          assign(r$name, eval(parse(text = text, keep.source = FALSE)), envir = .GlobalEnv)
          terr$.terr.reply("S", c("Success", ""))
        }, error = function(e) terr$.terr.reply("S", c("EvaluationError", terr$.terr.message(e)))),
        G = if (exists(r$name, envir = .GlobalEnv, inherits = FALSE)) {
          terr$.terr.reply("V", paste(terr$.terr.enc(get(r$name, envir = .GlobalEnv)), collapse = " "))
        } else {
          terr$.terr.reply("N", "")
        })
    }
  }
  attach(terr, name = "terr", warn.conflicts = FALSE)
})
.terr.loop()
