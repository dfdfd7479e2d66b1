"""Kernel side of the notebook debugger: attaches the kernel to the IDE's debugger (pydevd) and traces the debugged cell.

A cell that runs while tracing is on is compiled under the name '<ipython-cell-MD5>', the md5 of its text, which is how
the IDE names the cell in its breakpoints and frames.
"""
import hashlib
import os
import sys

from IPython import get_ipython

_original_code_name = None


def _import_pydevd():
    try:
        import pydevd
    except ImportError:
        # The debugger that debugpy bundles, when the helpers' own copy is not on the kernel's machine.
        import debugpy
        sys.path.insert(0, os.path.join(os.path.dirname(debugpy.__file__), '_vendored', 'pydevd'))
        import pydevd
    return pydevd


def remove_imported_pydev_package():
    """Drops a pydevd that was imported from elsewhere than the helpers, so that the next import takes the helpers' one."""
    pydevd = sys.modules.get('pydevd')
    if pydevd is None or pydevd.SetupHolder.setup is not None:
        return
    pydevd_dir = os.path.dirname(os.path.abspath(pydevd.__file__))
    if any(os.path.abspath(path) == pydevd_dir for path in sys.path):
        return
    for name in list(sys.modules):
        if name == 'pydevd' or name.startswith(('pydevd_', '_pydevd', '_pydev_', 'pydev_ipython')):
            del sys.modules[name]


def cell_code_name(code):
    return '<ipython-cell-%s>' % hashlib.md5(code.encode('utf-8')).hexdigest()


def attach_to_debugger(port):
    """Connects to the IDE's debugger at the port on this machine; returns once the IDE has sent its breakpoints."""
    pydevd = _import_pydevd()
    if pydevd.get_global_debugger() is not None:
        # The debugger of an earlier session, which a new one replaces.
        pydevd.stoptrace()
    # The IDE speaks pydevd's line protocol, not the debug adapter protocol that debugpy sets up in the kernel.
    pydevd.config('quoted-line', '')
    pydevd.settrace('127.0.0.1', port=port, suspend=False, trace_only_current_thread=True, overwrite_prev_trace=True,
                    patch_multiprocessing=False)
    # Only the debugged cell is traced, not the kernel's own work in between.
    pydevd.get_global_debugger().disable_tracing()


def enable_tracing():
    global _original_code_name
    compiler = get_ipython().compile
    if _original_code_name is None:
        _original_code_name = compiler.get_code_name
        compiler.get_code_name = lambda raw_code, code, number: cell_code_name(raw_code)
    debugger = _import_pydevd().get_global_debugger()
    if debugger is not None:
        debugger.enable_tracing()


def disable_tracing():
    global _original_code_name
    debugger = _import_pydevd().get_global_debugger()
    if debugger is not None:
        debugger.disable_tracing()
    if _original_code_name is not None:
        del get_ipython().compile.get_code_name
        _original_code_name = None
