// Plain skin: speed, gear, battery and an rpm bar, fed by the host through window.EVS_HOST.
(function () {
  var settings = { speedUnit: "kmh", rpmScale: "auto" };
  function text(id, value) {
    var node = document.getElementById(id);
    if (node) node.textContent = value;
  }
  function value(frame, name) {
    var signal = frame.signals && frame.signals[name];
    return signal ? signal.value : null;
  }
  window.EVS_HOST = {
    config: function (config) {
      settings = config.settings || settings;
      var colors = config.colors || {};
      for (var slot in colors) document.documentElement.style.setProperty("--" + slot, colors[slot]);
      text("unit", settings.speedUnit === "mph" ? "mph" : "km/h");
    },
    lifecycle: function () {},
    frame: function (frame) {
      var speed = value(frame, "speed");
      if (speed !== null && settings.speedUnit === "mph") speed = speed / 1.609344;
      text("speed", speed === null ? "--" : Math.round(speed));
      var gear = value(frame, "gear");
      text("gear", gear === null ? "-" : gear);
      var soc = value(frame, "soc");
      text("soc", soc === null ? "--" : Math.round(soc));
      var rpm = value(frame, "rpm") || 0;
      var limits = frame.limits || {};
      var max = settings.rpmScale === "auto" ? (limits.maxRpm || 8000) : settings.rpmScale;
      var fill = document.getElementById("rpmfill");
      if (fill) {
        fill.style.width = Math.min(100, 100 * rpm / max) + "%";
        fill.className = limits.redlineRpm && rpm >= limits.redlineRpm ? "red" : "";
      }
    }
  };
})();
